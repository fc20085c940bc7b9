/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, and download
 * or cache actions for that episode. In onStart it binds AudioService for playback and
 * AudioCacheService for download and cache state, and registers three local broadcast receivers;
 * onStop unbinds both services and unregisters the receivers. The receivers turn service events
 * into UI updates, and most of them only act on events whose uri equals getCurrentUri, the uri of
 * the playlist item at trackIndex. trackIndex is the shared key: loadTrack sets it, and most
 * checks compare it with the service's current index and playlist. Playback commands go out as
 * intents started on AudioService, and seek positions are copied into the cache service with
 * setCacheSize so getCacheIndex can restore them later.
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

public class Podcast11955_Episode extends AndromoActivity {

    /**
     * Handles playback broadcasts from AudioService. It is registered in onStart and unregistered
     * in onStop, so it is active only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// A state change is applied only when the player type is 2, the broadcast item is the
			// playlist's current item, and that current index equals trackIndex. Otherwise the
			// controls are reset, so another episode's playback never shows on this screen.
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                final int pType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				
				if (pType == 2 
						&& playlist != null 
						&& audioItem != null
						&& playlist.getCurrentIndex() == trackIndex 
						&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws if the state extra is null or names no PlaybackState
					// constant.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					// The pause button appears only while Playing; every other state shows the
					// play button.
					setPlayPauseVisible(playbackState == PlaybackState.Playing);

					switch (playbackState) {
						case Playing:
							updateSeekBar();
							stopTimeBlink();
							// resolveCacheStatus keeps the cache service's own label, such as
							// STREAMING or DOWNLOADED, and falls back to PLAYING only when that
							// status is NONE.
							setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
							break;
						case Paused:
							// While paused, the current-time text blinks through blinker until
							// another state calls stopTimeBlink.
							startTimeBlink();
							setCacheStatusText(CacheStatus.PAUSED);
							break;
						case Stopped:
							resetSeekBar();
							stopTimeBlink();
							setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
							break;
						// "Buffering" is shown only for a remote item that is not yet cached.
						// Local, asset and cached items show no message while preparing.
						case Preparing:
							stopTimeBlink();
							if (playlist != null) {
								AudioItem item = playlist.getItem(trackIndex);
								if (item != null) {
									if (item.isRemote()
											&& (cacheService == null 
													|| !cacheService.isFileCached(item.uri))) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
							break;
						default:
							break;
					}
					
					// Playback may be on a different track than the one shown, so the "go to
					// current" item is rechecked once playing starts.
					if (playbackState == PlaybackState.Playing) {
						updateGotoCurrentVisibility();
					}
				}
				else {
					// The service is on a different track or playlist, so the seek bar, buttons
					// and blink go back to idle.
					resetSeekBar();
					setPlayPauseVisible(false);
					stopTimeBlink();
				}
			}
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
                if (isCurrentFile(filename)) {
                    final int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the view up again if onStop has cleared the cached
                    // reference.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatTime(position);
                        setCurrentTime(time);
                    }
                    // Storing the position in the cache service lets restoreSeekProgress and
                    // updateSeekBar show it later, after the service has moved on or the screen is
                    // reopened.
                    if (cacheService != null) {
                        cacheService.setCacheSize(filename, position);
                    }
                }

            }
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored.
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// The service reports a new track. The screen follows it only while the service is
				// playing this same playlist, and only if the index differs from the one shown.
				final int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// The error is shown only while bound, so a late broadcast after onStop has
				// nothing to act on.
				if (audioService != null) {
					setCacheStatusText(CacheStatus.ERROR);
				}
			}
		}
		
	}
	
	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, for the current
	 * episode's uri only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
						// With a known total, the status shows "x of y" and the progress bar uses
						// units from TimeFormatter.toProgressUnits. With a total of 0, meaning the
						// size is unknown, only the byte count is shown and the bar is left
						// unchanged.
						if (totalBytes > 0) {
							final String sizeText = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(sizeText);
							showDownloadProgress(
									TimeFormatter.toProgressUnits(progressBytes), 
									TimeFormatter.toProgressUnits(totalBytes));
						}
						else {
							final String sizeText = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(sizeText);
						}
						// Download and cancel visibility depend on cache status, so the menu is
						// rechecked on every progress tick. updateMenuItems invalidates the menu
						// only when something actually changes.
						updateMenuItems();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setCacheStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						// A non-empty error message from the downloader is preferred. Otherwise
						// the generic ERROR label is used.
						if (error != null && error.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, error));
						}
						else {
							setCacheStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts about the current episode's cached file, plus LOADED
	 * events for the cache data files this screen uses.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// A finished download and a file that was already cached are handled the same way:
			// hide the progress bar, show DOWNLOADED, and record the playback position.
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						setCacheStatusText(CacheStatus.DOWNLOADED);
						setCacheSizeAfterDownload(fromUri);
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null) {
					// Only a load of the shared audio_cache.dat or this activity's CACHE_FILENAME
					// can change what the menu should show.
					if (filename.equals("audio_cache.dat")
							|| filename.equals(CACHE_FILENAME)) {
						updateMenuItems();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setCacheStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, error));
						}
						else {
							setCacheStatusText(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Services are checked when the runnable runs, not when it is
									// posted, because they may have been unbound or rebound during
									// the 4500 ms. Playing and paused take priority over the cache
									// status.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setCacheStatusText(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											setCacheStatusText(CacheStatus.PAUSED);
										}
										else if (cacheService != null) {
											setCacheStatusText(cacheService.getStatus(getCurrentUri()));
										}
									}
									else if (cacheService != null) {
										setCacheStatusText(cacheService.getStatus(getCurrentUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast11955_Episode.this, 
								context.getString(R.string.downloaded_file_deleted), 
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the uri in the FILE extra, not FROM_URI like the other cache
				// actions.
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
						if (statusName != null) {
							// valueOf throws if the status name is not a CacheStatus constant.
							CacheStatus status = CacheStatus.valueOf(statusName);
							setCacheStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}

	}

	/**
	 * Per-activity cache data file. It is preloaded alongside the shared audio_cache.dat each time
	 * the cache service connects or onStart runs while already connected.
	 */
	private final static String CACHE_FILENAME = "Podcast11955_cache.dat";

	/**
	 * Static, so it applies to every instance. While false, the download, cancel and delete
	 * actions stay hidden in the options menu, and download is left out of the context menu.
	 */
	private static boolean downloadsEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Comes from Podcast11955_PlaylistManager.getLastPlaylist. audioConnection may replace it with
	 * the service's own instance when both hold the same list.
	 */
	private Playlist playlist;
	private MenuItem gotoCurrentMenuItem;
	private AudioService audioService;
	/**
	 * Set only in audioConnection's onServiceConnected. It is cleared on disconnect and in onStop.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before bindService, so a second onStart before the connection callback does not bind
	 * twice. onStop clears it so the next start binds again.
	 */
	private boolean audioBindRequested;
	/**
	 * -1 means no episode is loaded. It is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart. STREAM plays a remote item without
	 * downloading it first.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * -1 until onCreate resolves this activity's index by class name.
	 */
	int themeId = -1;
	/**
	 * This and the next two menu references are kept from onCreateOptionsMenu, so visibility can
	 * be changed without rebuilding the menu.
	 */
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each of the three receivers is created and registered in onStart, and set back to null in
	 * onStop after unregistering.
	 */
	private Podcast11955_Episode.AudioServiceReceiver audioReceiver;
	private Podcast11955_Episode.FileDownloaderReceiver downloadReceiver;
	private Podcast11955_Episode.AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	/**
	 * True from the cache connection callback until disconnect or onStop. Together with
	 * cacheBindRequested it keeps onStart from binding twice.
	 */
	private boolean cacheServiceConnected;
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private boolean cacheBindRequested;
	/**
	 * Created with the activity's thread looper, so the delayed status restore after a delete runs
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggled by blinker on each tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible;
	private int tintColor = -536870913;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11955_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/** Returns custom parent classname mapping (used with parent classname arrays). */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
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

	/**
	 * Parent navigation uses the shared static navHelper, checked against the "material" variant.
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	/**
	 * finish runs before the default back handling, so the activity always closes instead of
	 * leaving the back action to other handling.
	 */
	@Override
	public void onBackPressed() {
        finish();
		super.onBackPressed();
	}

	/**
	 * Item ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem. Any other id
	 * goes to the superclass.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
		boolean result = true;

		switch (item.getItemId()) { 
			case 11:
				// 11 downloads the episode and plays it automatically once the download finishes.
				downloadAndPlayFile();
				getActivityTitleForAnalytics();
				break;
			case 12:
				downloadFile();
				break;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case 14:
				// 14 streams even when the preferred play mode would download first.
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;
			case 15:
				// 15 uses the play mode from preferences.
				playTrack(playMode);
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				break;
			case 17:
				// Stop is sent whenever the service holds this playlist, even if it is on another
				// track of it.
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
			case 18:
				if (isPlaylistPlaying()) {
					// Rewind seeks the service, resets the saved position of the service's current
					// item to 0, and clears the seek bar only when that item is the one shown
					// here.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setCacheSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				deleteDownloadedFile();
				break;
			default: 
				result = super.onContextItemSelected(item);
				break;
		}

		return result; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11955_activity_title);
		
		// The playback controls are inflated into the stub. NO_ID leaves the inflated root with
		// the id from its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons and their container all get the context menu, so a long press
		// opens the full action list.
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
		
		if (themeId == -1) {
			themeId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11955");
		}

		// A restored trackIndex is kept. On a fresh instance playlist is still null here, so the
		// track is normally loaded in onStart, which reuses this index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int position = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11955_PlaylistManager.getLastPlaylist();
				loadTrack(position);
			}
		}

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		// -1 makes applyToolbarColor take the tint from the theme's toolbar attribute.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Builds the long-press menu from the current cache and playback state. addMenuItem skips
		// ids that are already present.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// With no cache service or no playlist, the menu shows only its header.
		if (cacheService == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		// Remote episodes that are not cached get the download, cancel, stream, pause and stop
		// options. Cached and local episodes take the later branches.
		if (item != null && item.isRemote() && !cacheService.isFileCached(getCurrentUri())) {
			if (downloadsEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			String fromUri = getCurrentUri();
			boolean isStreamable = false;
			if (cacheService != null) {
				CacheStatus status = cacheService.getStatus(fromUri);
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused. For example, NONE or QUEUED still offers it.
				isStreamable = status != CacheStatus.STREAMING 
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
			}
			if (isStreamable) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null) {
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}
		else {
			// Play is offered unless this exact track is playing right now. Pause and stop require
			// this track to be loaded in the service.
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only when the seek bar is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is offered for any cached file, whichever branch was taken above.
		if (cacheService.isFileCached(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The items are looked up after inflation and kept, so updateMenuItems and
		// onPrepareOptionsMenu can toggle them later.
		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		

		// When sharing is enabled the share action is pinned to the toolbar with its own icon.
		// Otherwise it is removed.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this instance for a new episode: the latest playlist from the manager replaces the
	 * current one, if there is one, and TRACK_INDEX is loaded when present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast11955_PlaylistManager.getLastPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int position = intent.getIntExtra("TRACK_INDEX", -1);
			if (position != -1) {
				loadTrack(position);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Jumps to the playlist's current track. When there is no current index or no
			// playlist, a toast explains which one is missing.
			case R.id.goto_current_track:
				if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						loadTrack(position);
						return true;
					}
				}
				Toast.makeText(this, playlist != null 
						? R.string.no_current_track 
						: R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				return true;
			case R.id.download:
				downloadFile();
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				deleteDownloadedFile();
				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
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
			case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Builds the share text as the title, then "(artist, album, date)" using only the
			// parts present, then the uri. For example, title T with artist A and album B gives "T
			// (A, B) " followed by the uri.
			case R.id.share:
				String text = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String itemTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							itemTitle += " (";
							
							Date tempDate;
							if (hasArtist) {
								itemTitle += artist;
								if (hasAlbum) {
									itemTitle += ", " + album;
								}
								// The date is added only if DateParser can parse it, and it is
								// shown as an abbreviated date, not the raw string.
								if (hasDate && (tempDate = DateParser.parse(date)) != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, tempDate.getTime(), 
											DateUtils.FORMAT_SHOW_DATE 
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum) {
								itemTitle += album;
								if (hasDate && (tempDate = DateParser.parse(date)) != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, tempDate.getTime(), 
											DateUtils.FORMAT_SHOW_DATE 
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate && (tempDate = DateParser.parse(date)) != null) {
								itemTitle += DateUtils.formatDateTime(this, tempDate.getTime(), 
										DateUtils.FORMAT_SHOW_DATE 
										| DateUtils.FORMAT_ABBREV_ALL);
							}
							itemTitle += ")";
						}
						itemTitle += " ";
						text = itemTitle + audioItem.uri;
					}
					// With a playlist, the built text replaces the activity title as the value
					// placed in the listening_to string.
					title = text;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent); 
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is visible only when the service holds this playlist, the playlist has a
		// current index, and that index is not the one shown.
		if (gotoCurrentMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int position = playlist.getCurrentIndex();
				gotoCurrentMenuItem.setVisible(samePlaylist
						&& position != -1
						&& position != trackIndex);
			}
			else {
				gotoCurrentMenuItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote();
			// Download and cancel are shown only for remote files that are not cached. Their
			// visibility follows canDownload and isQueuedOrDownloading.
			if (isRemote && !cacheService.isFileCached(fromUri)) {
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(canDownload(fromUri));
				}
				if (cancelDownloadMenuItem != null) {
					cancelDownloadMenuItem.setVisible(isQueuedOrDownloading(fromUri));
				}
				if (deleteMenuItem != null) {
					deleteMenuItem.setVisible(cacheService.isFileCached(getCurrentUri()));
				}
			}
			else {
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(false);
				}
				if (cancelDownloadMenuItem != null) {
					cancelDownloadMenuItem.setVisible(false);
				}
				if (deleteMenuItem != null) {
					// Outside that branch, delete is visible only for a remote episode that is
					// already cached.
					deleteMenuItem.setVisible(isRemote && cacheService.isFileCached(fromUri));
				}
			}
		}
		else {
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
		// Only the index is saved. The playlist itself is fetched again from the playlist manager
		// in onStart.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Order matters: the playlist and track are loaded first, then the services are bound and
		// the receivers registered, and updateSeekBar runs last with whatever is connected at that
		// point.
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast11955_PlaylistManager.getLastPlaylist();
		}
		
		if (playlist != null) {
			// An index that was already known, from saved state or an earlier start, takes
			// priority over the launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int position = intent.getIntExtra("TRACK_INDEX", -1);
					if (position != -1) {
						loadTrack(position);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			// The audio service is only bound here, with player type 2 in the intent. It is
			// started through startAudioService when playback begins.
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started as well as bound, so it can outlive this binding.
			// BIND_IMPORTANT raises its priority while bound.
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && cacheService != null) {
			// When already connected, for example if onStop did not run, the cache files are
			// switched and preloaded again, just as the connection callback would do.
			cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast11955_Episode.AudioServiceReceiver();
			// Each receiver listens only for the actions added to its filter. Actions its
			// onReceive handles but that are not in the filter never reach it.
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new Podcast11955_Episode.FileDownloaderReceiver();
			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast11955_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The cache state is saved before unbinding, because cacheService is set to null just
		// below.
		AudioCacheService.requestSave(this, cacheService);
		
		// Both bound and requested flags are cleared, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The cached view references are dropped. The lazy getters look them up again, and a null
		// seekBar also stops progressUpdater on its next run.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
		// A background of -1 keeps the current backgrounds. The tint is passed on either way, and
		// -1 makes applyToolbarColor use the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderView != null) {
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Returns false when there is no cache service, or when the file is queued, downloading,
	 * downloaded or playing. For example, NONE, CANCELLED or ERROR still allow a download.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		if (status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING
				|| status == CacheStatus.DOWNLOADED
				|| status == CacheStatus.PLAYING) {
			return false;
		}
		return true;
	}

	private void deleteDownloadedFile() {
		// When bound, the service is called directly. Otherwise a DELETE intent carries the uri to
		// it. Either way the result arrives as a DELETED broadcast.
		if (cacheService != null) {
			cacheService.deleteCached(getCurrentUri());
		}
		else {
			Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, Podcast11955_Episode.this.getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
			startService(i);
		}
	}

	private void downloadAndPlayFile() {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item == null) {
			return;
		}

		// The pending intent lets the cache service start playback of this track once the download
		// finishes. Each one gets a new request code from RequestCodes.next.
		PendingIntent autoPlayIntent = Podcast11955.buildPlayPendingIntent(Podcast11955_Episode.this, playlist, trackIndex, item.title, RequestCodes.next());

		if (cacheService != null) {
			cacheService.startDownloadWithOptions(getCurrentUri(), false, true, autoPlayIntent);
		}
		else {
			Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, Podcast11955_Episode.this.getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
			startService(i);
		}
	}

	private void downloadFile() {
		if (cacheService != null) {
			// Same bound or unbound fallback as deleteDownloadedFile, but with AUTOPLAY false, so
			// the file is only downloaded.
			cacheService.startDownload(getCurrentUri(), false);
		}
		else {
			Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, Podcast11955_Episode.this.getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri());
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
			startService(i);
		}
	}

	private void applyToolbarColor(int tint) {
		// -1 means use the theme's toolbar color. If that attribute does not resolve, tintColor
		// keeps its previous value.
		if (tint == -1) {
			int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resid != 0) {
				tint = ThemeUtils.getThemeColor(this, resid);
				tintColor = tint;
			}
		}
		else {
			tintColor = tint;
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN replaces each icon's color with the tint while keeping its shape.
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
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
	 * NONE stands in when unbound, so callers like loadTrack can compare statuses without a null
	 * check.
	 */
	private CacheStatus getCacheStatus(String fromUri) {
		if (cacheService != null) {
			return cacheService.getStatus(fromUri);
		}
		return CacheStatus.NONE;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
	 * require a non-empty incoming uri before comparing, so they never match in that case.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private SeekBar getSeekBar() {
		// Lazily cached. It is looked up again after onStop clears it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentFile(String uri) {
		// Null or empty uris are rejected before comparing, so an unloaded track never matches.
		return uri != null && uri.length() > 0
				&& uri.equals(getCurrentUri());
	}

	private boolean isCurrentTrack() {
		// Compares with the playlist's own current index, not with the service's index.
		return playlist != null 
				&& playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isDownloading(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * True whenever the service holds the same playlist, whatever its playback state or track.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds the check that the service's index equals trackIndex. It says nothing about whether
	 * audio is actually playing.
	 */
	private boolean isPlayingThisTrack() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.currentIndex == trackIndex;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(fromUri);
		// Unlike canDownload, this covers only the two states a cancel applies to.
		return status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING;
	}

	private void loadTrack(int position) {
		// Nothing changes when the position has no item. Otherwise trackIndex is updated first,
		// because every helper called below reads it.
		if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				trackIndex = position;
				final String title = track.title;
				final String description = track.description;
				final String publishedDate = track.date;
				final String dateText;
				// A parseable date becomes relative text at minute resolution. An unparseable one
				// is shown as it is, and a missing one hides the date view.
				if (publishedDate != null && publishedDate.length() > 0) {
					Date date = DateParser.parse(publishedDate);
					Date now = new Date();
					if (date != null) {
						CharSequence ago = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateText = ago.toString();
					}
					else {
						dateText = publishedDate;
					}
				}
				else {
					dateText = "";
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView trackNrView = (TextView) findViewById(R.id.track_text);
				final String trackNrStr;
				if (trackIndex != -1 && playlist != null) {
					// The 1-based position is shown. For example, trackIndex 0 in a 12-item
					// playlist gives 1 and 12.
					trackNrStr = getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if (trackNrView != null) {
						trackNrView.setText(trackNrStr);
						trackNrView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackNrView != null) {
						trackNrView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					descriptionView.setText(description != null 
							? description 
							: getString(R.string.no_description));
				}
				TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				// artist starts empty here, so the artist heading, line and text are set to GONE.
				String artist = "";
				if (artist != null && artist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// The cache label is refreshed first. The download bar stays visible only while
				// the cache reports DOWNLOADING.
				updateCacheStatus(track.uri);
				if (getCacheStatus(track.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				if (track.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(track.duration));
					if (getSeekBar() != null) {
						// The max is the duration times 1000. For example, a duration of 90 gives
						// 90000, the range that seek positions and the progress updater use.
						seekBar.setMax(track.duration * 1000);
					}
				}
				// The saved position is restored before updatePlaybackUi, which replaces it with
				// the live position if this track is playing.
				restoreSeekProgress(track.uri);
				updateGotoCurrentVisibility();
				updateMenuItems();
				updatePlaybackUi();
				
				getActivityTitleForAnalytics();
				final String screenName = "Podcast ("+ActivityUtils.getAppName(this, themeId)+")";
			}
		}
	}
	
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = audioService.currentIndex == trackIndex;
			// Pause is sent only when the service is on this exact track. The cache status is
			// marked PAUSED first, so the label is already right when the broadcasts arrive.
			if (samePlaylist && sameTrack) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	private void playTrack(PlayerType tempPlayMode) {
		// Nothing happens without a valid trackIndex. The playlist is handed to the bound service
		// first, so the TRACK_INDEX sent below refers to this list.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// Asset and local items go straight to the service, starting at the seek bar
		// position.
		if (item.isAsset() || item.isLocalFile()) {
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			// The current seek bar position becomes SEEK_TO and is also saved as the cache
			// position, so playback and the saved position agree.
			int index = getSeekPosition();
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", index);
			if (cacheService != null) {
				cacheService.setCacheSize(item.uri, index);
			}
			setCacheStatusText(CacheStatus.PLAYING);
			startAudioService(intent);
		}
		else if (!item.isLocalFile() && item.isRemote()) {
			if (cacheService != null) {
				if (cacheService.isFileCached(item.uri)) {
					Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					int index = getSeekPosition();
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", index);
					cacheService.setCacheSize(item.uri, index);
					// STREAMING is shown only when the service is already on this file and
					// streaming it. Otherwise a cached file shows PLAYING.
					setCacheStatusText(audioService != null 
							&& isCurrentFile(audioService.getCurrentItem().uri) 
							&& audioService.isStreaming() 
							? CacheStatus.STREAMING : CacheStatus.PLAYING);
					startAudioService(intent);
				}
				else {
					// An uncached remote file is streamed in STREAM mode. Any other mode downloads
					// it first.
					if (tempPlayMode == PlayerType.STREAM) {
						Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
						int index = getSeekPosition();
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", index);
						cacheService.setCacheSize(item.uri, index);
						setCacheStatusText(audioService != null 
								&& isCurrentFile(audioService.getCurrentItem().uri) 
								&& audioService.isPlayingLocalFile() 
								? CacheStatus.PLAYING : CacheStatus.STREAMING);
						startAudioService(intent);
					}
					else {
						if (canDownload(item.uri)) {
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isStorageAvailable()) {
									// The seek position is saved before the download starts, so it
									// is stored for the file before the download begins.
									cacheService.setCacheSize(item.uri, getSeekPosition());
									// A false result from startDownload is reported with a toast.
									// An unavailable storage check gets its own toast.
									if (!cacheService.startDownload(uri, true)) {
										Toast.makeText(Podcast11955_Episode.this, 
												R.string.error_unable_to_start_download, 
												Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(Podcast11955_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
			else {
				// Remote episodes need the cache service even for streaming. Without it only a
				// toast appears.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void resetSeekBar() {
		// Always writes "0:00" to the time text, even if the seek bar view is missing.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void restoreSeekProgress(String fromUri) {
		if (cacheService != null) {
			// Only positions greater than 0 are applied. A 0 or negative index leaves the seek bar
			// and time as they are.
			int index = cacheService.getCacheIndex(fromUri);
			if (index > 0 && getSeekBar() != null) {
				seekBar.setProgress(index);
				final String timeText = TimeFormatter.formatTime(index);
				setCurrentTime(timeText);
			}
		}
	}

	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		// 0 when the seek bar view is not present, so playback then starts from the beginning.
		return 0;
	}

	/**
	 * For example, a cache status of DOWNLOADED is returned as it is, while NONE, or no cache
	 * service, gives the alternate status.
	 */
	private CacheStatus resolveCacheStatus(String fromUri, CacheStatus alternateStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(fromUri);
		}
		if (status == CacheStatus.NONE) {
			status = alternateStatus;
		}
		return status;
	}

	private void setCacheSizeAfterDownload(String uri) {
		// The playing position is recorded with the new DOWNLOADED status only when this track is
		// the one playing. Otherwise only the status changes.
		if (uri == null || cacheService == null || playlist == null) {
			return;
		}
		// -1 means no playback position is known for this track, so only the status is set to
		// DOWNLOADED.
		int currentSize = -1;
		if (isPlayingThisTrack()) {
			currentSize = audioService.getPosition();
		}
		if (currentSize != -1) {
			cacheService.setItemState(uri, currentSize, CacheStatus.DOWNLOADED);
		}
		else {
			cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
		}
	}

	private void setCacheStatusText(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label. Every other
			// status shows its label.
			if (cacheStatus == CacheStatus.STOPPED
					|| cacheStatus == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * True hides the play button and shows pause. The container's click then pauses, and otherwise
	 * it plays, so tapping anywhere on the controls does the visible action.
	 */
	private void setPlayPauseVisible(boolean playVisible) {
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
			buttonsView.setOnClickListener(
					playVisible ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playVisible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * The bar shows downloaded units out of the total, and it hides itself once the downloaded
	 * amount reaches the total.
	 */
	private void showDownloadProgress(int downloadedKb, int totalKb) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(totalKb);
			downloadProgress.setProgress(downloadedKb);
			downloadProgress.setVisibility(downloadedKb < totalKb ? View.VISIBLE : View.GONE);
		}
	}

	private void startAudioService(Intent serviceIntent) {
		// The service is started so it keeps playing after unbinding. If not yet bound, binding
		// now lets the connection callback update the seek bar; if already bound, it is updated at
		// once.
		startService(serviceIntent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlink() {
		// The blink may have left the time hidden, so stopping it also forces the text back to
		// visible.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateCacheStatus(String fromUri) {
		if (cacheService != null) {
			setCacheStatusText(cacheService.getStatus(fromUri));
		}
	}

	private void updateGotoCurrentVisibility() {
		if (gotoCurrentMenuItem != null) {
			boolean current = gotoCurrentMenuItem.isVisible();
			// Should be visible when the service holds this playlist, a track is loaded, and the
			// playlist's current track is a different one. The menu is invalidated only when
			// visibility actually changes.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 
					&& isPlaylistPlaying() && !isCurrentTrack();
			if (current != shouldBeVisible) {
				gotoCurrentMenuItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateSeekBar() {
		// The view is looked up on every call and the result replaces the cached field. Nothing
		// happens unless the view exists and the audio service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = audioService.currentIndex == trackIndex;
			// A prepared service on this track supplies the duration and live position. Otherwise
			// the saved cache position is shown, or 0 if there is none.
			if (audioService.isPrepared() && samePlaylist && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					String time = TimeFormatter.formatTime(position);
					setCurrentTime(time);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-per-second progress updater. It keeps rescheduling itself
					// only while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int index = cacheService.getCacheIndex(item.uri);
					if (index > 0) {
						seekBar.setProgress(index);
						String time = TimeFormatter.formatTime(index);
						setCurrentTime(time);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// The listener is installed on every call. User drags seek the service only when it is
			// on this track, but the time text and the saved position are updated either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, 
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = audioService.currentIndex == trackIndex;
						if (samePlaylist && sameTrack) {
							audioService.seekTo(progress);
						}
						String time = TimeFormatter.formatTime(progress);
						setCurrentTime(time);
						if (cacheService != null) {
							cacheService.setCacheSize(getCurrentUri(), progress);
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
			// samePlaylist and sameTrack were computed above with the same service state, so the
			// buttons agree with the branch that was taken.
			boolean canBePlaying = audioService.isPlaying() && samePlaylist && sameTrack;
			setPlayPauseVisible(canBePlaying);
		}
	}

	/**
	 * Keeps the stored menu items in step with cache state between menu builds. Cancel is shown
	 * here only while DOWNLOADING, not while QUEUED, and the menu is invalidated only when some
	 * visibility changes.
	 */
	private void updateMenuItems() {
		boolean updated = false;
		if (cacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isRemote();
			if (isRemote && !cacheService.isFileCached(fromUri)) {
				if (downloadMenuItem != null) {
					boolean current = downloadMenuItem.isVisible();
					boolean shouldBeVisible = isRemote && canDownload(fromUri);
					if (current != shouldBeVisible) {
						downloadMenuItem.setVisible(shouldBeVisible);
						updated = true;
					}
				}
				if (cancelDownloadMenuItem != null) {
					boolean current = cancelDownloadMenuItem.isVisible();
					boolean shouldBeVisible = isRemote && isDownloading(fromUri);
					if (current != shouldBeVisible) {
						cancelDownloadMenuItem.setVisible(shouldBeVisible);
						updated = true;
					}
				}
				if (deleteMenuItem != null) {
					boolean current = deleteMenuItem.isVisible();
					boolean shouldBeVisible = isRemote && cacheService.isFileCached(getCurrentUri());
					if (current != shouldBeVisible) {
						deleteMenuItem.setVisible(shouldBeVisible);
						updated = true;
					}
				}
			}
			else {
				if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
					downloadMenuItem.setVisible(false);
					updated = true;
				}
				if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
					cancelDownloadMenuItem.setVisible(false);
					updated = true;
				}
				// For cached or non-remote items, delete stays visible only when the item is
				// remote and its file is cached.
				boolean shouldBeVisible = isRemote && cacheService.isFileCached(fromUri);
				if (deleteMenuItem != null && deleteMenuItem.isVisible() != shouldBeVisible) {
					deleteMenuItem.setVisible(shouldBeVisible);
					updated = true;
				}
			}
		}
		else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				updated = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				updated = true;
			}
		}
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Same per-state handling as the STATE_CHANGED broadcast, but it reads the bound service's
	 * state directly. This is used after loadTrack, when no broadcast is pending.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}
		// When the service is on another track or playlist, the controls go to idle and nothing
		// else is touched.
		if (!isPlayingThisTrack()) {
			setPlayPauseVisible(false);
			stopTimeBlink();
			return;
		}
		setPlayPauseVisible(audioService.isPlaying());
		PlaybackState state = audioService.getState();
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			stopTimeBlink();
			setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
			startTimeBlink();
			setCacheStatusText(CacheStatus.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopTimeBlink();
			setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
		}
		else if (state == PlaybackState.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()
							&& (cacheService == null 
									|| !cacheService.isFileCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
		// The id check keeps repeated calls from adding the same action twice. Items use group 0
		// and order 0.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder supplies the service through serviceReference. If that returns null, the
			// connection is ignored and audioServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			updateSeekBar();

			Playlist serviceList;
			if (playlist != null) {
				serviceList = audioService.getPlaylist();
				// An empty service takes this playlist. A matching one is adopted, so index and
				// state are shared. A different playlist replaces the service's only when it is
				// not preparing, playing or paused.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
				}
				else if (serviceList.state != PlaybackState.Preparing 
						&& serviceList.state != PlaybackState.Playing 
						&& serviceList.state != PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Reconnecting to a paused service on this same item restarts the time blink,
				// which is not carried over from before the unbind.
				if (audioService != null 
						&& playlist.getCurrentIndex() == trackIndex 
						&& audioService.state == PlaybackState.Paused) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
			}
			else {
				// With no playlist of its own, the activity adopts the service's list. This
				// happens only if that list is non-empty, was started with player type 2, and
				// names this activity's class or section.
				serviceList = audioService.getPlaylist();
				if (serviceList != null
						&& serviceList.size() > 0
						&& audioService.getPlayerType() == 2) {
					String activityClassname = Podcast11955_Episode.this.getClass().getName();

					if (activityClassname.equals(serviceList.activityClassName)
							|| activityClassname.contains(serviceList.activityName)) {
						playlist = serviceList;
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

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The shared audio_cache.dat is made the active file and this activity's file is
			// preloaded. Then the episode's status is refreshed and its saved position restored.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceConnected = true;
			if (cacheService != null) {
                cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile(CACHE_FILENAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isCurrentlyPlaying = audioService != null 
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex;
						// When this track is the one playing, the live position from updateSeekBar
						// applies, so the saved position is not restored over it.
						if (!isCurrentlyPlaying) {
							restoreSeekProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceConnected = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible. When the text view has
	 * not been looked up yet, the tick does nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once onStop clears seekBar or the service is gone.
			if (seekBar == null || audioService == null) {
				return;
			}
			// A paused service gets one last position update, but the next run is posted only
			// while playing, so pausing ends the loop.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean samePlaylist = playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameTrack = audioService.currentIndex == trackIndex;
				if (samePlaylist && sameTrack) {
					int index = audioService.getPosition();
					if (index > 0) {
						seekBar.setProgress(index);
						String time = TimeFormatter.formatTime(index);
						setCurrentTime(time);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the preferred play mode, as context item 15 does.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	};

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// pausePlayback checks that the service is on this track, so a tap has no effect when
			// another episode is playing.
			pausePlayback();
		}
	};

}
