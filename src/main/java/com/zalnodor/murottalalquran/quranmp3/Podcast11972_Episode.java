/*
 * Shows one episode of a playlist with play, pause, seek and download controls, and keeps the
 * screen in step with a bound audio playback service and a bound audio cache service. onStart
 * picks up the shared playlist and the track index (from saved state or the launching intent),
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters them, so every service call here is guarded by a null check. showTrack
 * draws the chosen item and then derives status, progress, menu and button state from whichever
 * services are connected. The receivers and the service connection callbacks repeat those updates
 * as playback, download and cache events arrive. trackIndex and playlist are the shared state that
 * decides whether an event concerns the displayed track.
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

import com.zalnodor.murottalalquran.quranmp3.AudioService.PlaybackState;
import com.zalnodor.murottalalquran.quranmp3.CacheItem.CacheStatus;

/**
 * Runs as a detail screen whose parent classes are listed in the activity_000_classes array
 * resource.
 */
public class Podcast11972_Episode extends AndromoActivity {

	/**
	 * Gates the download entries of the context menu and the download items in
	 * onPrepareOptionsMenu. Being static, its value is shared by every instance of this screen.
	 */
	private static boolean downloadAllowed = true;

	// Parent check
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() { return navigationChecker.isReachable(this, "material"); }
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Included app theme id
	int themeId = -1;
	
	/**
	 * Last swatch color other than -1 received in onToolbarSwatchReady, used as the background of
	 * the controls and the header.
	 */
	private int toolbarColor;
	
	// Audio service
	private boolean audioBound;
	/**
	 * Set as soon as bindService is called, so onStart does not issue a second bind while the
	 * first connection is still pending. audioBound only becomes true later, in
	 * onServiceConnected.
	 */
	private boolean audioBindRequested;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onStop. Events and
	 * clicks can arrive before binding completes, which is why every use checks for null.
	 */
	private AudioService audioService;
	
	// Cache service
	private boolean cacheBound;
	/**
	 * Same pending-bind guard as audioBindRequested, here for the cache service.
	 */
	private boolean cacheBindRequested;
	/**
	 * Live cache service. While it is null, status lookups fall back to CacheStatus.NONE, and
	 * download and delete actions are sent as service intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;

	// Content fields and menu items
	private MenuItem gotoCurrentItem;
	/**
	 * Menu item references are captured in onCreateOptionsMenu and stay null until the menu is
	 * first built. updateMenuItems and updateGotoVisibility therefore skip null items.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * These views are looked up lazily on first use. statusText and seekBar are cleared in onStop
	 * and looked up again after a restart.
	 */
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Showing details options
	private boolean showShareItem = true;

	// Displayed track
	private int trackIndex = -1;
	
	// Playlist tracks
	private Playlist playlist;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field also serves as a registration flag. onStart registers a receiver only
	 * while its field is null, and onStop unregisters it and nulls the field, so one receiver is
	 * not registered twice.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver; 
	private FileDownloaderReceiver fileDownloaderReceiver; 

	// Preferences
	private PlayerType playMode = PlayerType.STREAM;

	// State restoration keys
	private final static String TRACK_KEY = "Track";

	// Used to post delayed UI updates
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11972_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// Set content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// Are we tinting the toolbar
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Tint for the play and pause icons and for the time, status, track and date labels. It starts
	 * at this literal and is replaced whenever applyToolbarColor receives or resolves a color.
	 */
	private int tintColor = 0xDFFFFFFF;
	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {
		// A color of -1 means no swatch arrived, so the backgrounds keep their layout colors. The
		// tint is still applied either way, and a tint of -1 makes applyToolbarColor resolve one
		// from the theme.
		if ( color != -1) {
			toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			} 
			layout = findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(tintColor);
	}

	/**
	 * Prefers the cache service's live status for the URI and uses the fallback when the service
	 * is unbound or reports NONE. For example, a track being played whose cache status is
	 * DOWNLOADED shows the downloaded label, while NONE during playback shows PLAYING.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus fallback) {
		CacheStatus liveState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		if (liveState != CacheStatus.NONE) return liveState;
		return fallback;
	}
	
	/**
	 * SRC_IN keeps only the icon shapes and paints them in the tint. An input of -1 resolves the
	 * color of the toolbar_theme attribute. If that attribute is absent (resource id 0), the
	 * previous tintColor is kept, so the initial literal can remain in use.
	 */
	private void applyToolbarColor(int color) {
		int localColor = color;
		if ( localColor == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				localColor = ThemeUtils.getThemeColor(this, resId);
				tintColor = localColor;
			}
		} else {
			tintColor = localColor;
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) { imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }
		imageView = findViewById(R.id.pause);
		if (imageView != null) { imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) { textView.setTextColor(tintColor); }

		textView = findViewById(R.id.status_text);
		if (textView != null) { textView.setTextColor(tintColor); }

		textView = findViewById(R.id.time_total);
		if (textView != null) { textView.setTextColor(tintColor); }

		textView = findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(tintColor);

		textView = findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(tintColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Call the parent
		super.onCreate(savedInstanceState);
		
		// Save a reference to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set bread crumb
		setToolbarTitle(R.string.Podcast11972_activity_title);

		// Inflates the controls layout into the stub when the stub exists. NO_ID lets the inflated
		// root keep the id from its own layout instead of taking an override. The stub is hidden
		// if inflation yields no view.
		ViewStub episodeControls = findViewById(R.id.music_controls);
		if (episodeControls != null) {
			episodeControls.setLayoutResource(R.layout.episode_controls);
			episodeControls.setInflatedId(View.NO_ID);
			View inflatedView = episodeControls.inflate();
			if ( inflatedView == null ) {
				episodeControls.setVisibility(View.GONE);
			}
		}

		// Initialize controls
		if ( playButton == null ) {
			playButton = findViewById(R.id.play);
		}

		if ( playButton != null ) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if ( pauseButton == null ) { pauseButton = findViewById(R.id.pause); }
		if ( pauseButton != null ) { 
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if ( buttonsView == null ) {
			buttonsView = findViewById(R.id.buttons);
		}
		if ( buttonsView != null ) { registerForContextMenu(buttonsView); }

		// Index of this podcast's class among the app's activities. It is computed once and used
		// for the app name label in showTrack.
		if ( themeId == -1 ) themeId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11972");

		// Restores the track index. Drawing the track waits for onStart, which fetches the
		// playlist and calls showTrack with this index.
		if ( savedInstanceState != null ) {

			// Restore the active track
			trackIndex = savedInstanceState.getInt(TRACK_KEY);
			
			// Re-load the currently selected track
			if ( playlist != null && trackIndex != -1 ) {
				showTrack(trackIndex);
			}
		}
		
		// Initialize the current playlist from the launching intent
		if (playlist != null && trackIndex == -1) {
			Intent startIntent = getIntent();
			if ( startIntent != null ) {

				// The local playlist index
				int startTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
	
				// Update the current playlist
				playlist = Podcast11972_PlaylistManager.getCurrentPlaylist();
				
				// Show the track
				showTrack(startTrackIndex);
			}
		}

		// Loads a content ad into the container; onDelayedAdLoad repeats the same call later.
		LinearLayout container = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, container);

		// Allow volume buttons to control audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 takes the initial tint from the theme before any toolbar swatch arrives.
		applyToolbarColor(-1);
	}

	// Before the activity is destroyed
	@Override
	public void onDestroy() {

		// Call the parent
		super.onDestroy();
	}

	// Called when a new intent is delivered
	@Override
	public void onNewIntent(Intent intent) {
		if ( intent != null ) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent
			// instead of the first one.
			setIntent(intent);
			// Adopts the playlist manager's current playlist only when there is one. The screen is
			// redrawn only when the intent names a track, so an intent without TRACK_INDEX keeps
			// the episode already on screen.
			Playlist newPlaylist = Podcast11972_PlaylistManager.getCurrentPlaylist();
			if ( newPlaylist != null) {
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if ( newTrackIndex != -1 ) {
				showTrack(newTrackIndex);
			}
		}
	}

	// Playback controls
	final class PlayClickListener implements View.OnClickListener {
		@Override 
		public void onClick(View v) {
		    // Plays using the preferred mode read in onStart; the mode is STREAM until onStart has
		    // run.
		    playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * The listeners are single instances, so updatePlayButtons can swap the click action of the
	 * buttons view between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	final class PauseClickListener implements View.OnClickListener {
		@Override 
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// Update control button visibility
	private void updatePlayButtons(boolean playing) {

		// Find the buttons
		if ( playButton == null ) { playButton = findViewById(R.id.play); }
		if ( pauseButton == null ) { pauseButton = findViewById(R.id.pause); }
		if ( buttonsView == null ) { buttonsView = findViewById(R.id.buttons); }

		// Only one of play and pause is visible at a time. Tapping the surrounding area does what
		// the visible button does: pause while playing, play otherwise.
		if ( buttonsView != null ) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		// If we found the button...
		if ( playButton != null ) { playButton.setVisibility(playing ? View.GONE : View.VISIBLE); }
		if ( pauseButton != null ) { pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE); }
	}

	/**
	 * A track may start downloading only when the cache service is bound and its status is none of
	 * queued, downloading, downloaded or playing, so NONE qualifies. An unbound service gives
	 * false, which keeps the download entries hidden until the cache connects.
	 */
	private boolean isDownloadable(String uri) {
		if(audioCacheService == null) return false;
		CacheStatus cacheState = audioCacheService.getStatus(uri);
		return (cacheState != CacheStatus.QUEUED && cacheState != CacheStatus.DOWNLOADING && cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING);
	}

	// Set buttons and labels for a track
	private void showTrack(int track) {
		// Indexes that have no item in the playlist are ignored, leaving trackIndex and the screen
		// unchanged. trackIndex is set only once an item exists.
		if ( playlist != null ) {
			AudioItem item = playlist.getItem(track);
			if ( item != null ) {
				trackIndex = track;
				String title = item.title;
				String description = item.description;
				String dateText = "";
				// A parseable date is shown relative to now at minute resolution, with abbreviated
				// units and month. An unparseable date is shown as its raw text, and a missing or
				// empty date leaves dateText empty, which hides the label.
				if ( item.date != null && item.date.length() > 0 ) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if ( parsedDate != null ) {
						// For a date two hours before now, this yields a relative phrase in hours
						// rather than a calendar date.
						dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				// Set title
				TextView txtTitle = findViewById(R.id.title_text);
				if ( txtTitle != null ) txtTitle.setText(title);

				// Set the track label
				TextView trackText = findViewById(R.id.track_text);
				// The label is one-based: index 2 in a 10-item playlist fills x_of_y with 3 and
				// 10.
				if ( trackIndex != -1 && playlist != null ) {
					String trackOfTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if ( trackText != null ) {
						trackText.setText(trackOfTotal);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( trackText != null ) trackText.setVisibility(View.GONE);
				}

				// Set the date label
				TextView dateTextView = findViewById(R.id.date_text);
				if ( dateText != null && dateText.length() > 0 ) {
					if ( dateTextView != null ) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( dateTextView != null ) dateTextView.setVisibility(View.GONE);
				}

				// Set the description label
				TextView descText = findViewById(R.id.description_text);
				if ( descText != null ) {
					// A null description shows the no_description text; an empty description is
					// shown as it is.
					descText.setText(description == null ? getString(R.string.no_description) : description);
				}
				
				// The artist here is the empty string, so the heading, the divider and the text
				// are all hidden.
				String artist = "";
				TextView artistHeadingText = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				if ( artist.length() > 0 ) {
					if (artistHeadingText != null) { artistHeadingText.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) { artistHeadingText.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) {artistText.setVisibility(View.GONE); }
				}

				// Update status
				updateStatus(item.uri);

				// Don't show download progress by default
				if ( getCacheState(item.uri) != CacheStatus.DOWNLOADING) {
					// For any status other than downloading, the progress bar is hidden, so a bar
					// left over from a previously shown track does not stay on this one.
					// FileDownloaderReceiver shows the bar again when progress arrives.
					hideDownloadProgress();
				}

				// Set the total time and the seekbar range
				if ( item.duration > 0) {
					// A positive duration sets the total label and a seek range of duration times
					// 1000; for example, 90 gives a range of 90000. A zero duration leaves both
					// untouched, and updateSeekBar sets them from the service once it is prepared
					// on this track.
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if ( getSeekBar() != null ) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Resume from paused position if necessary
				restoreProgress(item.uri);

				// Update item visibility
				updateGotoVisibility();

				// Update menu items visibility
				updateMenuItems();

				// Initialize buttons
				syncPlaybackState();

				// Analytics tracking.
				getActivityTitleForAnalytics();
				String label = "Podcast ("+ActivityUtils.getAppName(this, themeId)+")";
			}
		}
	}

	/**
	 * Starts the displayed track by one of several routes. Assets and local files go straight to
	 * the audio service. Remote items that are not live streams play from the cache when cached,
	 * stream when the mode is STREAM, and otherwise start a download if the status allows one.
	 * Live streams match no branch, so nothing starts for them. Each playing route records the
	 * seek bar position through setCacheSize and passes it as SEEK_TO, so playback begins where
	 * the bar stands.
	 */
	private void playWithMode(PlayerType mode) {
		// Requires a valid index. The playlist is handed to the service first so that the
		// TRACK_INDEX extra refers to this playlist.
		if ( playlist != null && playlist.isValidIndex(trackIndex) ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				// Player type 2 is the value used throughout this screen. The state receiver
				// ignores broadcasts of other types, and the service connection adopts a playlist
				// only of this type.
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null ) {
				// Assets and local files need no cache lookup. The cache service, when bound, only
				// records the start position for them.
				if ( item.isAsset() || item.isLocalFile() ) {
					Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", progress);
					if ( audioCacheService != null ) {
						audioCacheService.setCacheSize(item.uri, progress);
					}
					showStatus(CacheStatus.PLAYING);
					startAudioService(serviceIntent);
				} else if ( !item.isLiveStream() && item.isRemote() ) {
					if ( audioCacheService != null ) {
						if ( audioCacheService.isFileCached(item.uri) ) {
							Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", progress);
							audioCacheService.setCacheSize(item.uri, progress);
							// Shows STREAMING only when the service is already streaming this same
							// file. Otherwise the cached copy is played and the status is PLAYING.
							showStatus((audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAudioService(serviceIntent);
						} else if ( mode == PlayerType.STREAM ) {
							Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", progress);
							audioCacheService.setCacheSize(item.uri, progress);
							// Shows PLAYING only when the service is already playing a local copy
							// of this same file; otherwise the status is STREAMING.
							showStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							startAudioService(serviceIntent);
						}
						else if ( isDownloadable(item.uri) ) {
							String downloadUri = item.uri;
							if ( downloadUri != null && downloadUri.length() > 0 ) {
								if ( StorageUtils.isStorageAvailable() ) {
									audioCacheService.setCacheSize(item.uri, getSeekProgress());
									boolean downloadStarted = audioCacheService.startDownload(downloadUri, true);
									// A false result from startDownload means no download was
									// started, and only a toast reports it.
									if ( !downloadStarted ) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote playback relies on the cache service to choose between cached,
						// streamed and downloaded audio, so an unbound cache only shows an error
						// toast.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Start the audio service and bind to it if not bound yet
	private void startAudioService(Intent serviceIntent) {
		// startService keeps playback running after this screen unbinds in onStop; binding only
		// provides direct calls to the service.
		startService(serviceIntent);
		// When the service is not yet bound, onServiceConnected refreshes the seek bar later
		// instead of this method.
		if ( !audioBound ) {
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	// Pause playback
	private void pausePlayback() {
		if (  audioService != null ) {
			// Pauses only when the service is on this playlist at the displayed index. The cache
			// status is marked PAUSED before the PAUSE action is sent. A pause request while
			// another track plays does nothing.
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex ) {
				if ( audioCacheService != null ) {
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				// Sends the intent to the service so it can pause the media player
				Intent pauseIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	// Get the SeekBar if necessary
	private SeekBar getSeekBar() {
		if ( seekBar == null ) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	// Get the current seek position
	private int getSeekProgress() {
		// Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
		if ( getSeekBar() != null ) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private void showStatusText(String text) {
		if ( statusText == null ) { statusText = findViewById(R.id.status_text); }
		// Writes free text such as buffering, byte progress or error messages. A later showStatus
		// call replaces it.
		if ( statusText != null ) { statusText.setText(text); }
	}

	// Show cache status for the given cache state
	private void showStatus(CacheStatus cacheStatus) { 
		if ( statusText == null ) { statusText = findViewById(R.id.status_text); }
		if ( statusText != null ) { 
			// STOPPED and READY clear the status line instead of showing a label; every other
			// status shows its own label.
			if ( cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY ) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Returns the empty string when there is no playlist or no item at trackIndex, which includes
	 * -1. The receivers reject empty URIs before comparing, so an empty or missing URI in a
	 * broadcast does not match the shown track.
	 */
	private String getCurrentFile() {
		if ( playlist != null ) {
			AudioItem item = playlist.getItem(trackIndex);
			if ( item != null ) {
				return item.uri;
			}
		}
		return "";
	}

	// Is this the file of the displayed track?
	private boolean isCurrentFile(String uri) {
		// Null and empty URIs do not match, even when no track is shown and getCurrentFile also
		// returns the empty string.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index. isPlayingCurrentTrack compares
		// against the service's currentIndex instead.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	// Is this file currently being downloaded?
	private boolean isDownloading(String uri) {
		if(audioCacheService == null) return false;
		CacheStatus cacheState = audioCacheService.getStatus(uri);
		return cacheState == CacheStatus.DOWNLOADING;
	}
	
	// Is this file queued or currently being downloaded?
	private boolean isQueuedOrDownloading(String uri) {
		if(audioCacheService == null) return false;
		CacheStatus cacheState = audioCacheService.getStatus(uri);
		// Unlike isDownloading, this also counts a file that is only queued.
		return cacheState == CacheStatus.QUEUED || cacheState == CacheStatus.DOWNLOADING;
	}
	
	// Hide the download progress indicator
	private void hideDownloadProgress() {
		if ( downloadProgress == null ) { downloadProgress = findViewById(R.id.download_progress); }
		// The bar is looked up once and then kept, until onStop and later calls leave the cached
		// reference in place.
		if ( downloadProgress != null ) { downloadProgress.setVisibility(View.GONE); }
	}
	
	// Are we currently playing the current playlist?
	private boolean isPlaylistPlaying() {
		// True when the service holds this same playlist, whatever track it is on and whether or
		// not audio is playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	// Get the cache status of a file
	private CacheStatus getCacheState(String uri) {
		if(audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheStatus.NONE;
		}
	}

	// Is the current track being played by the audio service?
	private boolean isPlayingCurrentTrack() {
		// Stricter than isPlaylistPlaying, because the service must also be on the displayed
		// index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	// Restore the saved playback progress
	private void restoreProgress(String uri) {
		// Reads the stored resume position for the URI. Only a positive value moves the bar and
		// the time label. A value of 0, or -1 when the cache is unbound, leaves them as showTrack
		// found them.
		int cacheSize = -1;
		if (audioCacheService != null) {
			cacheSize = audioCacheService.getCacheIndex(uri);
		}
		if (cacheSize > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(cacheSize);
				setCurrentTime(TimeFormatter.formatTime(cacheSize));
			}
		}
	}

	// Update cache status for the given audio file
	private void updateStatus(String uri) { 
		if ( audioCacheService != null ) {
			// Without a bound cache the status line keeps its previous text. The cache connection
			// calls this again once it is bound.
			showStatus(audioCacheService.getStatus(uri));
		}
	}

	// Update total time for the current track
	private void setTotalTime(String time) {
		if ( totalTimeText == null ) { totalTimeText = findViewById(R.id.time_total); }
		if ( totalTimeText != null ) { totalTimeText.setText(time); }
	}
	
	// Update current time for the current track
	private void setCurrentTime(String time) {
		if ( currentTimeText == null ) { currentTimeText = findViewById(R.id.time_current); }
		if ( currentTimeText != null ) { currentTimeText.setText(time); }
	}
	
	// Handler that updates the seekbar
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Runs on the seek bar's message queue once a second while the service plays, moving
			// the bar only when the service is on the displayed track. It stops rescheduling
			// itself once the service is paused or stopped. A new chain starts from updateSeekBar.
			if ( seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()) ) {
				boolean playingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
				if ( playingTrack ) {
					int seekPos = audioService.getPosition();
					// A position of 0 or less shows 0:00.
					if ( seekPos > 0 ) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	// Update the seekbar
	private void updateSeekBar() {

		// Looked up again on each call, because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean playingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
		// When the service is prepared on the displayed track, the bar takes its range and
		// position from the service, and the once-a-second updater starts if audio is playing.
		if (audioService.isPrepared() && playingTrack) {
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getPosition();
			if ( currentPosition > 0 ) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatTime(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			// A duration of 0 or less shows 0:00 as the total.
			setTotalTime( duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
			if ( audioService.isPlaying() ) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else { 

			// Get the current audio item
			AudioItem item = null;
			if ( playlist != null ) {
				item = playlist.getItem(trackIndex);
			}

			// Otherwise the bar shows the stored resume position for the item, or 0 when there is
			// none or the cache is unbound. The range set by showTrack stays unchanged.
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getCacheIndex(item.uri);
				if ( progress > 0 ) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else { 
				seekBar.setProgress(0);
			}
		}
		// Only drags by the user act. A drag seeks the service when it is on the displayed track,
		// and always stores the new position, so dragging the bar of a track that is not playing
		// sets where it will start.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
				if ( fromUser && audioService != null ) {
					boolean playingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
					if ( playingTrack ) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if ( audioCacheService != null ) {
						audioCacheService.setCacheSize(getCurrentFile(), progress);
					}
				}
			} 
			public void onStartTrackingTouch(SeekBar seekBar) {} 
			public void onStopTrackingTouch(SeekBar seekBar) {} 
		});
		// Shows pause only when the service is playing and is on the displayed track. Every other
		// case shows play.
		updatePlayButtons(audioService.isPlaying() ? (playingTrack ? true : false) : false);	
	}

	// Reset the seekbar and the current time
	private void resetProgress() {
		if ( seekBar == null ) { seekBar = findViewById(R.id.seekbar); }
		if ( seekBar != null ) {
			// resetProgress clears the bar and the label together; the Stopped state uses it so a
			// finished track starts again at 0:00.
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Each tick of the timer toggles the current-time label between visible and invisible, marking
	 * a paused track. blinkVisible holds the state to apply on the next tick.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
				public void run() {
					if ( currentTimeText != null ) {
						currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	private boolean blinkVisible;
	private void startBlinking() {
		if ( blinkTask != null ) {
			blinkTask.start();
		}
	}
	private void stopBlinking() {
		// Stopping leaves the label visible, so a blink cycle does not end with the time hidden.
		// It acts only once the label has been looked up.
		if ( blinkTask != null && currentTimeText != null ) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the manager only when none is held yet, so a playlist adopted
		// from the audio service stays across restarts.
		if ( playlist == null ) {
			playlist = Podcast11972_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// Initialize the content UI from the track's intent or saved instance state
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent startIntent = getIntent();
				if ( startIntent != null ) {
					int extraTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if ( extraTrackIndex != -1 ) {
						showTrack(extraTrackIndex);
					}
				}
			}
		}

		// Initialize preferences
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to audio service
		if ( !audioBound && !audioBindRequested ) {
			// BIND_AUTO_CREATE creates the audio service when needed. Unlike the cache service, it
			// is not started here, so it runs only while bound until a play action calls
			// startService.
			audioBindRequested = true;
			Intent audioServiceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start, bind to the cache service
		if ( !cacheBound && !cacheBindRequested ) {
			// The cache service is both started and bound, so it keeps running after this screen
			// unbinds. BIND_IMPORTANT raises its priority to match this screen while bound.
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if ( cacheBound && audioCacheService != null ) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11972_cache.dat");
		}

		// Create broadcast receivers
		if ( audioServiceReceiver == null ) {
			// Covers state, now-playing text, position, track and error broadcasts from the audio
			// service. The receiver matches these action strings exactly.
			IntentFilter audioIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if ( fileDownloaderReceiver == null ) {
			// Progress, cancellation and errors of the file downloader arrive here for display
			// only; the cache service tracks the status itself.
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if ( fileDownloaderReceiver != null ) broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
		}
		
		if ( audioCacheServiceReceiver == null ) {
			// Cache service broadcasts for completed downloads, status changes, deletions,
			// cancellations and errors.
			IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheServiceReceiver != null ) broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		
		// Refreshes the bar now. While the service is not connected this returns at once, and
		// onServiceConnected repeats the call.
		updateSeekBar();
	}

	// Unbind from the audio service when exiting
	@Override
	public void onStop() {
		super.onStop();

		// Saves the cache service's state while the reference is still set; the unbinding below
		// nulls it.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbind from the audio service
		if ( audioBound ) { 
			// Clearing both flags lets the next onStart bind again.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		// Unbind from the cache service
		if ( cacheBound ) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		// Unregister local receivers
		if ( audioServiceReceiver != null ) {
			// Receivers are unregistered on every stop and recreated in onStart, so no event
			// reaches this screen while it is stopped.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( fileDownloaderReceiver != null ) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if ( audioCacheServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Set view references to null
		statusText = null;
		// Dropped so the status and seek bar views are looked up again on their next use.
		seekBar = null;
	}

	// Listen for audio service connect/disconnect events
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) { 
			
			// Cast the IBinder and get the AudioService instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// An empty service reference returns before audioBound is set.
			if (audioService == null) {
				return;
			}

			audioBound = true;

			// Sync with audio service
			updateSeekBar();
			// Reconciles the playlists. An identical playlist is replaced by the service's
			// instance so both share current index and state. A different playlist the service is
			// preparing, playing or paused on is left alone. An empty or idle service receives
			// this screen's playlist, so a later play can resume it.
			if ( playlist != null ) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 ) {
					if ( playlist.isSamePlaylist(audioServicePlaylist) ) {
						playlist = audioServicePlaylist;
					} else if ( audioServicePlaylist.state == PlaybackState.Preparing || audioServicePlaylist.state == PlaybackState.Playing || audioServicePlaylist.state == PlaybackState.Paused ) {
						// Leave the active playlist of the audio service alone
					} else {

						// Set the playlist so the audio service has it in case the user wants to resume playback later
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// Set the playlist so the audio service has it in case the user wants to resume playback later
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// If the service is paused on the displayed track, the time label starts blinking
				// to mark the pause.
				if ( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused ) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if ( playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()) ) {
						startBlinking();
					}
				}
			} else {
				// With no playlist yet, the screen adopts the service's non-empty playlist when it
				// has player type 2 and was started from this class. The class is matched by full
				// class name or by containing the playlist's activity name. The screen then shows
				// that playlist's current track.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String episodeClassName = Podcast11972_Episode.this.getClass().getName();
						String fragmentClass = audioServicePlaylist.activityName;
						if (episodeClassName.equals(audioServicePlaylist.activityClassName) || episodeClassName.contains(fragmentClass)) {	
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag and the reference are cleared. Under Android's binding rules, the
			// connection is called again if the bound service restarts.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) { 
			
			// Cast the IBinder and get the AudioCacheService instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if ( audioCacheService != null ) {

				// Selects the shared audio_cache.dat file and preloads this podcast's own cache
				// file. The cache receiver's filename check names the same two files.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11972_cache.dat");

				if ( playlist != null ) {

					// Get the backing URL
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {

						// Update status and restore progress if audio is not playing for this track
						updateStatus(audioItem.uri);
						boolean playingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						// Stored progress is restored only when the service is not on this track,
						// because the bar of a playing track is driven by the service.
						if ( !playingTrack ) {
							restoreProgress(audioItem.uri);
						}
					}

					// Update button states
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	// Receive broadcasted state change events from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { 
			
			String action = intent.getAction();
			
			// Handle state change events
			if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action) ) {
				String playbackStateStr = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// A state change applies only for player type 2, when the playlist's current index
				// is the displayed track and the broadcast item is that same item. Any other state
				// change resets this screen to idle: 0:00, the play button and a steady label.
				if ( playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()) ) {
					// valueOf needs an exact constant name; a null or unknown STATE extra throws.
					PlaybackState playbackState = PlaybackState.valueOf(playbackStateStr);
					updatePlayButtons(playbackState == PlaybackState.Playing ? true : false);
					if ( playbackState == PlaybackState.Playing ) {
						updateSeekBar();
						stopBlinking();
						// While playing, a status such as DOWNLOADED or STREAMING from the cache
						// service is shown instead of a plain PLAYING label.
						showStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					} else if ( playbackState == PlaybackState.Paused ) {
						startBlinking();
						showStatus(CacheStatus.PAUSED);
					} else if ( playbackState == PlaybackState.Stopped ) {
						// A stopped track returns to 0:00, and the status falls back to STOPPED,
						// which clears the line unless the cache reports something else.
						resetProgress();
						stopBlinking();
						showStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					} else if ( playbackState == PlaybackState.Preparing ) {
						stopBlinking();
						if ( playlist != null ) {
							AudioItem item = playlist.getItem(trackIndex);
							// Only remote items without a cached copy show the buffering text;
							// other items keep their previous status.
							if ( item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri)) ) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}
					if ( PlaybackState.valueOf(playbackStateStr) == PlaybackState.Playing) {
						updateGotoVisibility();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action) ) {
				String f = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				// Position updates are matched by file URI rather than by index. Each one is also
				// stored as the resume position for that file.
				if(isCurrentFile(f)) {
					int mediaPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if ( getSeekBar() != null ) {
						seekBar.setProgress(mediaPosition);
						setCurrentTime(TimeFormatter.formatTime(mediaPosition));
					}
					if ( audioCacheService != null ) {
						audioCacheService.setCacheSize(f, mediaPosition);
					}
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// The now playing text is not shown on this screen
			} else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action) ) {
				// A missing index arrives as -1. showTrack then finds no item and leaves the
				// screen as it is.
				int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				// Re-renders only on an actual track change within this playlist.
				if(newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action) ) {
				// Errors are shown only while bound. The broadcast is not matched to a track, so
				// the error shows on whichever episode is displayed.
				if(audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reacts to download progress, cancellation and errors, each only when the broadcast's
	 * FROM_URI equals the displayed track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { 
			
			final String action = intent.getAction();
			
			if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentFile())) {
						// Show the download progress bytecount
						long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows progress of total. The bar's max and
						// progress are both converted with toProgressUnits, so they share one
						// scale, and the bar hides once progress reaches the total. An unknown
						// total of 0 shows only the byte count and leaves the bar as it is.
						if ( totalBytes > 0 ) {
							showStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if ( downloadProgress == null ) downloadProgress = findViewById(R.id.download_progress);
							if ( downloadProgress != null ) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						} else {
							showStatusText(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentFile())) {
						showStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentFile())) {
						String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						// A non-empty error message is shown inside the error_message text;
						// otherwise the generic ERROR label appears.
						if ( error != null && error.length() > 0 ) {
							showStatusText(context.getString(R.string.error_message, error));
						} else {
							showStatus(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	// Receive broadcasted state change events from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { 
			
			final String action = intent.getAction();
			
			if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action) ) {
				String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME"); 
				if(fileName != null) {
					// Only loads of the two cache files selected in onStart refresh the menu.
					if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast11972_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
		        if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri != null && fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
		        }
			} else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {

				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
		        if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri != null && fromUri.equals(getCurrentFile())) {
						// A completed or already cached download hides the bar, refreshes the menu
						// so delete replaces download, and shows DOWNLOADED.
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheStatus.DOWNLOADED);
		        		// With the audio service on this track, its playback position is stored
		        		// along with the DOWNLOADED state; otherwise only the state is set.
		        		if ( audioCacheService != null && playlist != null ) {
							// -1 marks that the service is not on this track.
							int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;	
		        			if(position != -1) {
								audioCacheService.setItemState(fromUri, position, CacheStatus.DOWNLOADED);
		        			}
		        			else {
								audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
		        			}
		        		}
					}
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals(getCurrentFile())) {
						showStatusText(context.getString(R.string.status_deleted));
						if(handler != null) {
							// The deleted notice stays for 4500 ms. Then the status returns to
							// PLAYING or PAUSED if the service reports either, and otherwise to
							// the cache status of the track displayed at that moment. The menu is
							// refreshed after that.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(audioService != null) {
										if(audioService.isPlaying()) {
											showStatus(CacheStatus.PLAYING);
										}
										else if(audioService.isPaused()) {
											showStatus(CacheStatus.PAUSED);
										}
										else if ( audioCacheService != null ) {
											showStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									else if ( audioCacheService != null ) {
										showStatus(audioCacheService.getStatus(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast11972_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
		        if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals(getCurrentFile())) {
						// Cancellation reported by the cache service shows CANCELLED and lets the
						// menu offer download again.
						showStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
		        }
			} else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
		        if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri.equals(getCurrentFile())) {
						
						String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
						if ( error != null && error.length() > 0 ) {
							showStatusText(context.getString(R.string.error_message, error));
						} else {
							showStatus(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
		        }
			} else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				// STATUS_CHANGE carries the URI in the FILE extra, unlike the FROM_URI of the
				// other cache actions. The status is a CacheStatus constant name that valueOf must
				// match exactly.
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
		        if ( fromUri != null && fromUri.length() > 0 ) {
					if ( fromUri != null && fromUri.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
						if(status != null) {
							CacheStatus cacheStatus = CacheStatus.valueOf(status);
							showStatus(cacheStatus);
							updateMenuItems();
						}
					}
		        }
			}
		}
	}

	// Update menu items
	private void updateMenuItems() {
		// Recomputes visibility for download, cancel and delete. A change counts only when an
		// item's visibility actually flips, so the menu is invalidated only when needed.
		boolean itemsChanged = false;

		// Update the download menu items
		if ( audioCacheService != null && playlist != null ) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download shows for a remote, uncached item whose status allows a download. Cancel
			// shows for one being downloaded, not merely queued. Delete shows for a remote, cached
			// item.
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(uri);

			// Update download menu item
			if ( downloadItem != null ) {
				boolean shouldBeVisible = downloadable && isDownloadable(uri);
				boolean isVisible = downloadItem.isVisible();
				if ( isVisible != shouldBeVisible ) {
					downloadItem.setVisible(shouldBeVisible);
					itemsChanged = true;
				}
			}

			// Update cancel menu item
			if ( cancelDownloadItem != null ) {
				boolean shouldBeVisible = downloadable && isDownloading(uri);
				boolean isVisible = cancelDownloadItem.isVisible();
				if ( isVisible != shouldBeVisible ) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					itemsChanged = true;
				}
			}

			// Update delete menu item
			if ( deleteItem != null ) {
				boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile());
				boolean isVisible = deleteItem.isVisible();
				if ( isVisible != shouldBeVisible ) {
					deleteItem.setVisible(shouldBeVisible);
					itemsChanged = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three items are hidden.
			if ( downloadItem != null && downloadItem.isVisible() ) {
				downloadItem.setVisible(false);
				itemsChanged = true;
			}

			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible(false);
				itemsChanged = true;
			}

			if ( deleteItem != null && deleteItem.isVisible() ) {
				deleteItem.setVisible(false);
				itemsChanged = true;
			}
		}

		if ( itemsChanged ) supportInvalidateOptionsMenu();
	}

	// Show the goto current track item when another track of this playlist is playing
	private void updateGotoVisibility() {
		// Goto shows when the service holds this playlist but its current index is not the
		// displayed one, for example the service on track 4 while the screen shows track 2.
		if ( gotoCurrentItem != null ) {
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if ( isVisible != shouldBeVisible ) {
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Sync the buttons and status with the audio service state
	private void syncPlaybackState() {
		// Mirrors the STATE_CHANGED handling for the moment a track is shown, reading the state
		// directly from the service. When the service is on another track, the screen shows play
		// with a steady time label. When the service is unbound, nothing changes.
		if ( audioService != null ) {
			if ( !isPlayingCurrentTrack() ) {
				updatePlayButtons(false);
				stopBlinking();
				return;
			}
			updatePlayButtons(audioService.isPlaying());
			PlaybackState playbackState = audioService.getState();
			if ( playbackState == PlaybackState.Playing ) {
				updateSeekBar();
				stopBlinking();
				showStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
			} else if ( playbackState == PlaybackState.Paused ) {
				startBlinking();
				showStatus(CacheStatus.PAUSED);
			} else if ( playbackState == PlaybackState.Stopped ) {
				resetProgress();
				stopBlinking();
				showStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
			} else if ( playbackState == PlaybackState.Preparing ) {
				stopBlinking();
				if ( playlist != null ) {
					AudioItem item = playlist.getItem(trackIndex);
					if ( item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri)) ) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// Create the context menu
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if ( menu == null ) return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // Entries are chosen only when both the cache service and a playlist exist; otherwise the
        // menu has just its header.
        if ( audioCacheService != null && playlist != null ) {
        	AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentFile());
			// For a remote item that is not cached yet, the menu offers download choices, cancel
			// while queued or downloading, and stream unless streaming, downloading or playback is
			// already under way. Pause and stop appear only for the track the service is on.
			if( downloadable ) {
                if ( downloadAllowed && isDownloadable(getCurrentFile()) ) {
					addMenuItemIfMissing(menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if ( isQueuedOrDownloading(getCurrentFile()) ) {
					addMenuItemIfMissing(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
				boolean streamable = true;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(getCurrentFile());
					if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
						streamable = false;
					}
				}
				if (streamable) {
					addMenuItemIfMissing(menu, CONTEXTMENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if(audioService == null) {
				// isPlayingCurrentTrack is false without a service, so the || short-circuits and
				// play is always offered here.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) { 
					addMenuItemIfMissing(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				// For cached or non-remote items with a service, play is offered unless this track
				// is playing; pause while it plays; stop while it plays or is paused.
				if ( !isPlayingCurrentTrack() || !audioService.isPlaying() ) { 
					addMenuItemIfMissing(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
				}
				if ( isPlayingCurrentTrack() && audioService.isPlaying() ) { 
					addMenuItemIfMissing(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if ( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused() )) { 
					addMenuItemIfMissing(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
				}
			}
        	// Rewind appears once the seek bar has moved past 0; delete appears whenever the file
        	// is cached.
        	if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
        	}
            if ( audioCacheService.isFileCached(getCurrentFile()) ) {
				addMenuItemIfMissing(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
			}
        }
    }

	/**
	 * Skips ids that are already present, so building the menu again does not add a duplicate
	 * entry.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleResId);
		}
	}

	/**
	 * Ids 11 to 19 are distinct, so onContextItemSelected can tell the entries apart. Any other id
	 * goes to the base class.
	 */
	private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY      = 11; 
	private static final int CONTEXTMENU_DOWNLOAD               = 12;
	private static final int CONTEXTMENU_CANCEL_DOWNLOAD        = 13; 
	private static final int CONTEXTMENU_STREAM                 = 14; 
	private static final int CONTEXTMENU_PLAY                   = 15; 
	private static final int CONTEXTMENU_PAUSE                  = 16; 
	private static final int CONTEXTMENU_STOP                   = 17;
	private static final int CONTEXTMENU_REWIND                 = 18;
	private static final int CONTEXTMENU_DELETE                 = 19; 
	
	// Handle context menu actions
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) { 
	    	case CONTEXTMENU_DOWNLOAD_AND_PLAY: {
	    		if ( playlist != null ) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if ( audioItem != null ) {
						// A fresh request code keeps this pending intent from replacing an earlier
						// one. The intent is handed to the cache service together with the
						// autoplay flag, or with the cache unbound, as a DOWNLOAD service intent
						// carrying the same data.
						int requestCode = RequestCodes.next();
						PendingIntent playbackIntent = Podcast11972.pendingPlaybackIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if ( audioCacheService != null ) {
							audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, playbackIntent);
						} else {
							Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playbackIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
	    			}
	    		}
	    		break;
	    	}
	    	case CONTEXTMENU_DOWNLOAD: {
	    		if ( audioCacheService != null ) {
	    			audioCacheService.startDownload(getCurrentFile(), false);
	    		} else {
					Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
	    		}
	    		break;
	    	}
	    	case CONTEXTMENU_CANCEL_DOWNLOAD: {
	    		if ( audioCacheService != null ) {
	    			audioCacheService.cancelDownload(getCurrentFile());
	    		}
	    		break;
	    	}
	    	case CONTEXTMENU_STREAM: {
	    		// Stream forces STREAM regardless of the saved preference, while play uses the
	    		// preference.
	    		playWithMode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
	    		break;
	    	}
	    	case CONTEXTMENU_PLAY: {
	    		playWithMode(playMode);
				getActivityTitleForAnalytics();
	    		break;
	    	}
	    	case CONTEXTMENU_PAUSE: {
	    		// Pause acts only when the service is on this track; stop acts only when the
	    		// service holds this playlist.
	    		if ( isPlayingCurrentTrack() ) {
	    			pausePlayback();
	    		}
	    		break;
	    	}
	    	case CONTEXTMENU_STOP: {
	    		if ( isPlaylistPlaying() ) {
					Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
	    		}
	    		break;
	    	}
	    	case CONTEXTMENU_REWIND: {
	    		// Rewind seeks the service to 0 and clears the stored position of the playlist's
	    		// current item, which is the one playing. The bar resets only if that item is also
	    		// the displayed track.
	    		if ( isPlaylistPlaying() ) {
	    			audioService.seekTo(0);
	    			if ( audioCacheService != null && playlist != null ) {
	        			AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null ) {
							audioCacheService.setCacheSize(currentItem.uri, 0);
						}
	    			}
	    			
	    			if ( getSeekBar() != null ) {
						if ( isPlayingCurrentTrack() ) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
	    			}
	    		}
	    		break;
	    	}
		    case CONTEXTMENU_DELETE: {
				// Without a bound cache, the deletion is delivered as a DELETE service intent for
				// the same URI.
				if ( audioCacheService != null ) {
					audioCacheService.deleteCached(getCurrentFile());
				} else {
	    			Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    			deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
	    			startService(deleteIntent);
				}
		    	break;
		    }
	        default:
	            return super.onContextItemSelected(item);
	    }
	    return true;
	}

	// Create the option menu 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate our menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Save references to the menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Add share menu item
		if ( showShareItem ) {
			// When shown, share is always in the action bar with its own icon; otherwise it is
			// removed from the menu.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareMenuItem != null ) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Respond to menu item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent serviceIntent;
		switch (item.getItemId()) { 
			case R.id.goto_current_track: {
				if ( playlist != null )  {
					// Goto shows the track the playlist marks as current; -1 means there is none,
					// and a toast says so.
					int playlistTrack = playlist.getCurrentIndex();
					if ( playlistTrack != -1 ) {
						showTrack(playlistTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.download: {
				// Download and delete mirror the context-menu actions and fall back to service
				// intents when the cache is unbound. Cancel needs a bound cache.
				if ( audioCacheService != null ) {
					audioCacheService.startDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
	    		return true;
			}
			case R.id.cancel_download: {
				if ( audioCacheService != null ) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
	    		return true;
			}
			case R.id.delete: {
				if ( audioCacheService != null ) {
					audioCacheService.deleteCached(getCurrentFile());
				} else {
	    			Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    			deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
	    			startService(deleteIntent);
				}
	    		return true;
			}
			case R.id.rewind:	
			{
				// Same rewind rules as the context menu: the service's item is reset, and the bar
				// resets only if it is displayed.
				if ( isPlaylistPlaying() ) {
	    			audioService.seekTo(0);
	    			if ( audioCacheService != null && playlist != null ) {
	        			AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null ) {
							audioCacheService.setCacheSize(currentItem.uri, 0);
						}
	    			}
	    			
	    			if ( getSeekBar() != null ) {
						if ( isPlayingCurrentTrack() ) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
	    			}
	    		}
	    		return true;
			}
			case R.id.stop: {
				if ( isPlaylistPlaying() ) {
					serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
	    		}
	    		return true;
			}
	        // Builds the title, then a parenthesised list of speaker, artist and date, then the
	        // URI. Speaker and artist both read audioItem.artist, so an artist Ann with no date
	        // gives "Title (Ann, Ann) " followed by the URI. A date that cannot be parsed adds
	        // nothing, leaving "()" when it is the only field. Without a playlist, the activity
	        // title is shared instead.
	        case R.id.share: {
	        	// Share the current episode
		    	String shareText = "";
		    	String albumTitle = getTitle().toString();
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if(audioItem != null) {
		    			String lblTitle = audioItem.title;
		    			String lblSpeaker = audioItem.artist;
		    			String lblArtist = audioItem.artist;
		    			String lblDate = audioItem.date;
		    	        shareText = lblTitle;

		    	        boolean hasSpeaker = false;
		    	        if(lblSpeaker != null && lblSpeaker.length() > 0) {
		    	        	hasSpeaker = true;
		    			}

		    	        boolean hasArtist = false;
		    	        if(lblArtist != null && lblArtist.length() > 0) {
		    	        	hasArtist = true;
		    			}

		    	        boolean hasDate = false;
		    	        Date parsedDate = null;
		    	        if(lblDate != null && lblDate.length() > 0) {
		    	        	hasDate = true;
		    			}			    	        
		    	        
		    	        if(hasSpeaker || hasArtist || hasDate) {
		    	        	shareText += " (";

		    	        	if(hasSpeaker) {
		    	        		shareText += lblSpeaker;
		    	        		if(hasArtist) {
		    	                	shareText += ", " + lblArtist;
		    	        		}
		    	        		if(hasDate) {
		    		    	        parsedDate = DateParser.parse(lblDate);
		    		    			if(parsedDate != null) {
		    		    	        	shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    		    			}
		    	        		}
		    	        	} else if(hasArtist) {
	    	                	shareText += lblArtist;
		    	        		if(hasDate) {
		    		    	        parsedDate = DateParser.parse(lblDate);
		    		    			if(parsedDate != null) {
		    		    	        	shareText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    		    			}
		    	        		}
		    	        	} else if(hasDate) {
		    			        parsedDate = DateParser.parse(lblDate);
	    		    			if(parsedDate != null) {
	    		    	        	shareText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    		    			}
		    	        	}
		    	        	shareText += ")";
		    	        }
		    	        shareText += " ";
		    	        shareText += audioItem.uri;
		    		}
		    	} else {
		    		shareText = albumTitle;
		    	}

		        Intent sendIntent = new Intent();
		        sendIntent.setAction(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and offered to any app that
				// accepts plain text through ACTION_SEND.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	        	startActivity(sendIntent);
	        	return true;
			}
	        case R.id.preferences: {
	        	// Start the preferences activity
		        Intent intent = new Intent(this, PodcastPreferences.class);
	        	startActivity(intent);
	        	return true;
			}
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	// Prepare the option menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Update the menu item to navigate to the currently playing track 
		if ( gotoCurrentItem != null ) {
			// Goto is visible only when the service holds this playlist and its current index is
			// set and differs from the displayed one.
			if ( playlist == null || audioService == null ) {
				gotoCurrentItem.setVisible(false);
			} else {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isPlayingPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		} 

		// Update download menu items
		if ( downloadAllowed && audioCacheService != null && playlist != null) {
			// Follows the same rules as updateMenuItems, but also requires downloadAllowed and
			// shows cancel for queued as well as downloading files. Visibility is set
			// unconditionally because the menu is being prepared anyway.
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(uri);
			if ( downloadItem != null ) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if ( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if ( deleteItem != null ) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile()));
			}
		} else {
			if ( downloadItem != null ) {
				downloadItem.setVisible(false);
			}
			if ( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(false);
			}
			if ( deleteItem != null ) {
				deleteItem.setVisible(false);
			}
		}

		// Call the parent
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track index is read back in onCreate from the bundle's Track key; nothing extra is
	 * restored here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Call the parent
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Save state
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Call the parent
		super.onSaveInstanceState(savedInstanceState);

		// Save the currently selected track
		savedInstanceState.putInt(TRACK_KEY, trackIndex);
	}

	/**
	 * Loads the content ad into the same container used in onCreate when the base class triggers a
	 * delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout container = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, container);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
