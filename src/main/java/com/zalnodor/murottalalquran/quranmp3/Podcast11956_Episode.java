/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio service that plays tracks and a cache service that
 * downloads files and remembers playback positions. onStart loads the playlist, shows the track,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters everything, so the audioService and cacheService fields are only usable
 * between those two calls and every use checks them for null. Broadcasts and service callbacks
 * keep the status text, seek bar, play/pause buttons and menu items in step. Button taps, context
 * menu and options menu turn into intents to the services or direct cache calls, mostly aimed at
 * the track in trackIndex.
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

public class Podcast11956_Episode extends AndromoActivity {

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Static switch that gates the download entries in both the context menu and the options menu;
	 * when false those items are hidden or never added.
	 */
	private static boolean cacheEnabled = true;
	private View buttonsView;
	private TextView statusTextView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private ProgressBar downloadProgress;
	/**
	 * -1 means not yet filled; onCreate replaces it with ActivityUtils.getActivityIndex for this
	 * podcast, and showTrack passes it to ActivityUtils.getAppName.
	 */
	int themeColor = -1;
	private Playlist playlist;
	/**
	 * Index of the item shown on screen, -1 while nothing is shown. Only showTrack sets it, and
	 * only for an index the playlist returns an item for; onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	private boolean shareMenuEnabled = true;
	/**
	 * STREAM until onStart reads the user's default play mode from PodcastPreferences; the play
	 * button and context "play" pass it to startPlayback.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem goToTrackItem;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created with the activity, so delayed runnables posted here run on the thread that built it;
	 * used to restore the status text some time after a delete.
	 */
	private final Handler handler = new Handler();
	private BlinkTimer blinkTimer;
	/**
	 * Flipped by every blink tick so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeTextVisible;
	private int toolbarColor;
	/**
	 * Tint for the control icons and text; setIconColor overwrites it from the toolbar swatch or
	 * the theme.
	 */
	private int iconColor = -536870913;
	/**
	 * Single listener instances so setPlaybackControls can swap the same objects onto buttonsView
	 * as the play/pause state changes.
	 */
	private Podcast11956_Episode.PlayClickListener playClickListener = new Podcast11956_Episode.PlayClickListener();
	private Podcast11956_Episode.PauseClickListener pauseClickListener = new Podcast11956_Episode.PauseClickListener();
	/**
	 * True only between onServiceConnected and onStop or a disconnect; audioService is non-null in
	 * the same span.
	 */
	private boolean audioServiceBound;
	/**
	 * Set as soon as bindService is called so onStart does not bind a second time while the
	 * connection is still pending; onStop clears it along with audioServiceBound.
	 */
	private boolean audioServiceBindRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Called once the audio service binds; it reconciles the activity's playlist with the one the
	 * service already holds, so reopening the screen during playback shows the live track instead
	 * of replacing it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference that can come back empty; in that case the bound flag
			// stays false and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			
			audioServiceBound = true;
			// The seek bar can now be filled from the live service position and duration.
			updateSeekBar();
			
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Playlist in audio service has not been set.
					audioService.setPlaylist(playlist);
					// Every setPlaylist call in this class is paired with playerType = 2.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// Same playlist content: keep the service's instance so getCurrentIndex on
					// this side follows what the service is actually playing.
					playlist = audioServicePlaylist;
				} else {
					// A different playlist is only pushed to the service when it is not preparing,
					// playing or paused, so another screen's playback is not cut off by opening
					// this one.
					if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing &&
						audioServicePlaylist.state != AudioService.PlaybackState.Playing &&
						audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
						// AudioService is idle, hand it this activity's playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-track
				// item now that the service is known.
				supportInvalidateOptionsMenu();
					
				// If the service sits paused on exactly the shown item, resume the blinking time
				// display that pause normally starts.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
					&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
						startTimeBlink();
				}
			} else {
				// Activity does not have a playlist yet, check if one is specified
				// in AudioService.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// With no playlist of its own yet, the activity adopts the service's playlist only
				// when it is non-empty, was set with player type 2, and names this activity class
				// either fully or by a contained activity name.
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2) {
					// Adopt the service's playlist if it belongs to this activity.
					String currentActivityClassName = Podcast11956_Episode.this.getClass().getName();
					if (currentActivityClassName.equals(audioServicePlaylist.activityClassName) ||
						currentActivityClassName.contains(audioServicePlaylist.activityName)) {
						playlist = audioServicePlaylist;
						// Shows the service's current item, so reopening the screen lands on the
						// track being played.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The service went away unexpectedly; clearing the field makes every later null check
			// skip service calls until onStart binds again.
			audioServiceBound = false;
			audioService = null;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Called once the cache service binds; it selects the cache files this activity uses
			// and then fills status, position and download menu items for the shown track.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// The file switch comes before the preload, and onStart repeats the same pair when
				// the service is already bound.
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast11956_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						// The stored position is only copied onto the seek bar when the audio
						// service is not on this track; otherwise the live position from
						// updateSeekBar would be overwritten by an older stored one.
						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentIndex == trackIndex))
							restoreSeekPosition(item.uri);
					}
					// Download, cancel and delete menu items depend on cache status, which was
					// unknown until this moment.
					updateDownloadItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Cache-dependent helpers such as isDownloadable return false and resolveStatus falls
			// back to its default while this is null.
			cacheBound = false;
			cacheService = null;
		}
	};
	/**
	 * Self-rescheduling tick that moves the seek bar about once a second while the service plays;
	 * updateSeekBar starts it, and it stops on the first run that finds the service not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
				// Only the seek bar of the track the service is on is moved, so browsing to
				// another episode does not show the playing one's position.
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentIndex == trackIndex) {
					
					int playbackPosition = audioService.getPosition();
					// A position of 0 or below is shown as the start, e.g. a service that reports
					// -1 before preparing gives "0:00".
					if (playbackPosition > 0) {
						seekBar.setProgress(playbackPosition);
						setCurrentTime(TimeFormatter.formatTime(playbackPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// Reposting from inside the runnable is what keeps the updates going; a pause or
				// stop ends the loop because isPlaying turns false.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	public Podcast11956_Episode() {
		// The blink timer runs this runnable on each tick; each call shows or hides the current
		// time and then flips the flag, so two ticks make one blink.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
					timeTextVisible = !timeTextVisible;
				}				
			}
		});
	}

	/**
	 * Parent activity class names come from a string array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Whether the parent screen can be reached is decided by the shared static checker with the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * Marks this activity as a detail screen for the base class.
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * The episode title string resource is used as the activity title for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11956_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
    public void onDelayedAdLoad()
    {
		// The base class runs first, then the content ad is loaded into the contentAdLayout
		// container, the same call onCreate makes.
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Applies colors extracted from the toolbar image. A swatch color of -1 leaves the control and
	 * header backgrounds unchanged, but the text color is always handed to setIconColor, which
	 * treats -1 as "read from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		setIconColor(swatchTextColor);
	}

	/**
	 * Shared play handler for the play button and, while stopped, for the whole buttons area; it
	 * plays in the default mode read in onStart.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Shared pause handler; pausePlayback ignores the tap unless the service is on this track.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Base setup runs first; it is expected to set the content view that the findViewById
		// calls below depend on.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast11956_activity_title);
		
		// The playback controls are a ViewStub that is replaced by the episode_controls layout; if
		// inflation returns nothing the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
    		musicControls.setLayoutResource(R.layout.episode_controls);
    		// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
    		musicControls.setInflatedId(View.NO_ID);
    		View inflatedView = musicControls.inflate();
    		if (inflatedView == null)
    			musicControls.setVisibility(View.GONE);
		}

		// Each control is looked up only if not already cached, and registering it for a context
		// menu makes a long press open the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (themeColor == -1)
			themeColor = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11956");
		
		Intent intent = getIntent();
		
		// Only the track index is restored from the saved state; onStart later shows this index in
		// preference to the intent's TRACK_INDEX extra.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// A freshly opened screen takes its first track from the intent's TRACK_INDEX extra, with
		// -1 when absent, which showTrack then ignores because getItem returns no item.
		if (playlist != null && trackIndex == -1) {
			if (intent != null) {
				int startTrackIndex = intent.getIntExtra("TRACK_INDEX",
						-1);
				
				playlist = Podcast11956_PlaylistManager.getLoadedPlaylist();
				
				showTrack(startTrackIndex);
			}
		}
		
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust music volume while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Passing -1 makes setIconColor take the tint from the toolbar theme until a swatch
		// arrives.
		setIconColor(-1);
	}
	
	/**
	 * Caches the view after the first lookup; onStop clears the field, so the next call after a
	 * restart finds it again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar != null)
			return seekBar;
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's status for the file and uses the given default only when that is
	 * NONE or the service is absent. Example: a file still DOWNLOADING while playing shows
	 * DOWNLOADING, while an uncached file shows the default PLAYING.
	 */
	private CacheItem.CacheStatus resolveStatus(String filename, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus fileStatus = CacheItem.CacheStatus.NONE;
		if (cacheService != null)
			fileStatus = cacheService.getStatus(filename);
		return fileStatus != CacheItem.CacheStatus.NONE ? fileStatus :
			defaultStatus;
	}
	
	/**
	 * -1 means "use the theme": the toolbar_theme attribute is resolved and its color used. If the
	 * attribute resolves to 0 the previous iconColor stays. Any other value is used directly, then
	 * the color tints the play and pause icons with SRC_IN and colors every time, status, track
	 * and date text.
	 */
	private void setIconColor(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int contextThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (contextThemeResId != 0) {
				iconColor = ThemeUtils.getThemeColor(this, contextThemeResId);
			}
		} else {
			iconColor = swatchTextColor;
		}
		
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(iconColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(iconColor);
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(iconColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(iconColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(iconColor);
	}
	
	/**
	 * Starting the service before binding lets playback continue after onStop unbinds. If already
	 * bound, onServiceConnected will not fire again, so the seek bar and buttons are refreshed
	 * here instead.
	 */
	private void startAudioService(Intent audioIntent) {
		startService(audioIntent);
		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Handles playback broadcasts from the audio service while the activity is started: state
	 * changes drive buttons, blink and status; position changes move the seek bar and store the
	 * position; track changes follow the playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String sStatus = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				// Player type 2 is the value this activity passes with every playlist and play
				// request, so other types are treated as foreign playback.
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				
				// The state is applied only when it concerns the shown track: type 2, a loaded
				// playlist whose current index equals trackIndex, and a broadcast item matching
				// that current item. Any other broadcast resets the seek bar and shows the play
				// button.
				if (playerType == 2 && playlist != null &&
					currentItem != null && playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws for any other value, including null.
					setPlaybackControls(AudioService.PlaybackState.valueOf(sStatus) == AudioService.PlaybackState.Playing);
					
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sStatus);
					
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopTimeBlink();
						
						// While playing, a more specific cache status such as DOWNLOADING wins
						// over the plain PLAYING label.
						CacheItem.CacheStatus status = resolveStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
						
						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						
						CacheItem.CacheStatus status = resolveStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);

						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() &&
								(cacheService == null || !cacheService.isFileCached(audioItem.uri))) {
								// Buffering is shown only for remote files not already cached,
								// since cached or local files start without a network wait.
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					// The go-to-track menu item is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(sStatus) == AudioService.PlaybackState.Playing)
						updateGoToTrackItem();
				} else {
					resetSeekBar();
					setPlaybackControls(false);
					stopTimeBlink();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String sFilename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

				// Positions for other files are ignored; isCurrentFile also rejects empty names.
				if (isCurrentFile(sFilename)) {
					int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					
					if (cacheService != null) {
						// The position is stored with the cache service under the file name, which
						// is what restoreSeekPosition and updateSeekBar read back later.
						cacheService.setCacheSize(sFilename, seekPosition);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				// The screen follows the service to a new track only when it is playing this
				// activity's playlist and the index really changed.
				if (trackIndex != Podcast11956_Episode.this.trackIndex && isPlaylistActive())
					showTrack(trackIndex);
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the audio service is bound.
				if (audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}
	
	/**
	 * Shows download progress, cancellation and errors for the shown file only, matching each
	 * broadcast's FROM_URI against getCurrentFileName.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentFileName())) {
					long downloaded_bytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0L);
					long total_bytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0L);
					
					// With a known total the message shows downloaded of total and the progress
					// bar is filled; with total 0 (unknown) only the downloaded count is shown and
					// the bar is left alone.
					if (total_bytes > 0) {
						String messageFormat = context.getString(R.string.downloading_x_of_y_bytesize);
						setStatusMessage(TimeFormatter.formatByteProgress(context, downloaded_bytes, total_bytes, messageFormat));
						
						// Byte counts are converted to progress units before going into the
						// int-based ProgressBar.
						int downloaded_kb = TimeFormatter.toProgressUnits(downloaded_bytes);
						int total_kb = TimeFormatter.toProgressUnits(total_bytes);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						
						if (downloadProgress != null) {		
							downloadProgress.setMax(total_kb);
							downloadProgress.setProgress(downloaded_kb);
							// The bar hides itself once downloaded reaches total, e.g. 5000 of
							// 5000 units makes it GONE.
							downloadProgress.setVisibility(downloaded_kb < total_kb ?
								View.VISIBLE : View.GONE);
						}
					} else {
						String messageFormat = context.getString(R.string.downloading_x_bytesize);
						setStatusMessage(TimeFormatter.formatByteCount(context, downloaded_bytes, messageFormat));
					}
					// Download, cancel and delete items follow the changing cache status.
					updateDownloadItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
						from_uri.equals(getCurrentFileName())) {
					// A cancelled download clears the progress bar and puts the download item
					// back.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					// Remove progress indicator
					hideDownloadProgress();
					updateDownloadItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					
					// A non-empty error message from the downloader is shown through the
					// error_message format; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						String displayMessage = context.getString(R.string.error_message,
								errorMessage);
						setStatusMessage(displayMessage);
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					// Remove progress indicator
					hideDownloadProgress();
					updateDownloadItems();
				}
			}
		}
	}
	
	/**
	 * True for any cache status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so e.g. an
	 * ERROR or CANCELLED file can be downloaded again. Without a bound cache service nothing is
	 * downloadable.
	 */
	private boolean isDownloadable(String filename) {
		if (cacheService == null)
			return false;
		
		final CacheItem.CacheStatus status = cacheService.getStatus(filename); 
		return status != CacheItem.CacheStatus.QUEUED &&
			status != CacheItem.CacheStatus.DOWNLOADING &&
			status != CacheItem.CacheStatus.DOWNLOADED &&
			status != CacheItem.CacheStatus.PLAYING;
	}
	
	/**
	 * Only an actual DOWNLOADING status counts; QUEUED does not.
	 */
	private boolean isDownloading(String filename) {
		if (cacheService == null)
			return false;
		
		final CacheItem.CacheStatus status = cacheService.getStatus(filename); 
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Both states allow a download to be cancelled in the context menu and in
	 * onPrepareOptionsMenu.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null)
			return false;
		
		final CacheItem.CacheStatus status = cacheService.getStatus(filename); 
		return status == CacheItem.CacheStatus.QUEUED ||
			status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Adds an item only if its id is not in the menu yet, so the fixed ids 11 to 19 appear at most
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemStringId) {
		if (menu.findItem(menuItemId) == null)
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemStringId);		
	}
	
	/**
	 * Builds the long-press menu from the current cache and playback state. Nothing beyond the
	 * title is added unless both the cache service and a playlist are present. Item ids 11 to 19
	 * are the ones handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// First branch: a remote file not yet in the cache, offering download, cancel and
			// stream choices besides pause and stop.
			if (audioItem != null && audioItem.isRemote() &&
				!cacheService.isFileCached(getCurrentFileName())) {
				if (cacheEnabled && isDownloadable(getCurrentFileName())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.CacheStatus fileStatus = cacheService.getStatus(getCurrentFileName());
					canStream = fileStatus != CacheItem.CacheStatus.STREAMING &&
						fileStatus != CacheItem.CacheStatus.DOWNLOADING &&
						fileStatus != CacheItem.CacheStatus.DOWNLOADED &&
						fileStatus != CacheItem.CacheStatus.PLAYING &&
						fileStatus != CacheItem.CacheStatus.PAUSED;
				}
				
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				
				// isPlayingThisTrack already requires a bound service, so the isPlaying call after
				// it only runs with audioService set.
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() ||
					audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isPlayingThisTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() ||
					audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no audio service bound only play is offered.
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			
			// Rewind appears only when the seek bar shows progress past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears for any cached file, in any branch.
			if (cacheService.isFileCached(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Play, stream and download-and-play break out of the switch and reach the final return; every
	 * other handled id returns true directly, and unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 15: // play
			// Plays in the default mode from preferences, which may download first; the stream
			// item forces STREAM.
			startPlayback(playerType);
			break;
		case 14: // stream
			startPlayback(PlayerType.STREAM);
			break;
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String audioItemTitle = audioItem.title;
					
					// A fresh request code keeps this playback PendingIntent from being treated as
					// the same one as an earlier intent.
					int requestCode = RequestCodes.next();
	
					PendingIntent playbackIntent =
		                    Podcast11956.buildPlayPendingIntent(this,
		                            playlist,
		                            trackIndex,
		                            audioItemTitle, requestCode);
					
					if (cacheService != null) {
						cacheService.startDownloadWithOptions(getCurrentFileName(),
								false, true, playbackIntent);
					} else {
						// Without a bound cache service the download is requested by starting the
						// service with a DOWNLOAD action that carries the file, autoplay and the
						// pending play intent.
						Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
						downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playbackIntent);
						startService(downloadIntent);
					}
				} else {
					return true;
				}
			} else {
				return true;
			}
			break;
		case 12: // download
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFileName(), false);
			} else {
				Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
				downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case 13: // cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileName());
			}
			return true;
		case 17: // stop
			// Stop is sent only when the service holds this activity's playlist, whatever track it
			// is on.
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case 16: // pause
			// Pause is forwarded only when the service is on the shown track.
			if (isPlayingThisTrack()) {
				pausePlayback();
			}
			return true;
		case 18: // rewind
			if (isPlaylistActive()) {
				// Rewinding seeks the service to 0 and stores 0 as the playlist's current item's
				// position, but only moves the bar when the shown track is the one playing.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setCacheSize(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19: // delete
			if (cacheService != null) {
				// Delete goes through the bound service when available and otherwise through a
				// DELETE intent that starts the cache service.
				cacheService.deleteCached(getCurrentFileName());
			} else {
				Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}
	
	/**
	 * Starts or prepares playback of the shown track. It needs a playlist with a valid trackIndex,
	 * hands the playlist to the service, then picks a path by item kind: local or asset files play
	 * at once; remote non-live items play from cache, stream, or download with playback depending
	 * on cache state and player_type.
	 */
	private void startPlayback(final PlayerType player_type) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		 
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// Marks the service active for this playlist before the PLAY intent arrives.
			audioService.setActive(true);
		}
		
		AudioItem canPlayThisTrack = playlist.getItem(trackIndex);
		if (canPlayThisTrack != null) {
			if (canPlayThisTrack.isLocalFile() || canPlayThisTrack.isAsset()) {
				Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				// Playback starts where the seek bar stands, so a position restored from the cache
				// resumes there; e.g. a bar at 90000 sends SEEK_TO 90000 and stores the same
				// value.
				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
				
				if (cacheService != null)
					cacheService.setCacheSize(canPlayThisTrack.uri, seekPosition);
				
				setStatusText(CacheItem.CacheStatus.PLAYING);
				startAudioService(playIntent);
			} else if (!canPlayThisTrack.isLiveStream() &&
					canPlayThisTrack.isRemote()) {
				if (cacheService != null) {
					if (cacheService.isFileCached(canPlayThisTrack.uri)) {
						Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
						
						cacheService.setCacheSize(canPlayThisTrack.uri, seekPosition);
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						
						// A cached file shows STREAMING instead of PLAYING when the service is
						// already streaming this same file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming()) {
							status = CacheItem.CacheStatus.STREAMING;
						}
						
						setStatusText(status);
						startAudioService(playIntent);				
					} else if (player_type == PlayerType.STREAM) {
						Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
						
						cacheService.setCacheSize(canPlayThisTrack.uri, seekPosition);
						CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
						
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isPlayingLocalFile()) {
							status = CacheItem.CacheStatus.PLAYING;
						}
						
						setStatusText(status);
						startAudioService(playIntent);				
					} else if (isDownloadable(canPlayThisTrack.uri)) {
						String filename = canPlayThisTrack.uri;
						
						if (filename != null && filename.length() > 0) {
							// Without external storage no download is attempted and a toast
							// explains why.
							if (StorageUtils.isStorageAvailable()) {
								cacheService.setCacheSize(canPlayThisTrack.uri, getSeekPosition());
								if (!cacheService.startDownload(filename, true))
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// Remote items need the cache service for every path, so an unbound cache
					// shows an error toast instead.
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Pauses only when the service is on the shown track. The cache status is set to PAUSED first
	 * so status lookups made before the service broadcasts its new state already read PAUSED.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex) {
			if (cacheService != null)
				cacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);

			Intent pauseIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons and points the buttons area's click at the
	 * matching listener, so tapping anywhere on the controls toggles playback.
	 */
	private void setPlaybackControls(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ?
					pauseClickListener :
					playClickListener);
		}
		
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Keeps references to the go-to-track, download, cancel and delete items so later state
	 * changes can toggle them without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is enabled the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if (shareMenuEnabled) {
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
	
	/**
	 * Recomputes item visibility on every menu preparation. Go-to-track shows when the service
	 * holds this playlist and its current index is set and differs from the shown one, e.g.
	 * showing track 2 while track 5 plays.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(playlistActive &&
					currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		
		// The download, cancel and delete items need caching enabled, a bound cache service and a
		// playlist; without them all three are hidden.
		if (cacheEnabled && cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
				!cacheService.isFileCached(getCurrentFileName());
	
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable &&
					isDownloadable(getCurrentFileName()));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable &&
					isQueuedOrDownloading(getCurrentFileName()));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isFileCached(getCurrentFileName()));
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
     * Share and preferences build an intent and break to the shared startActivity call; every
     * other handled item returns true directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.rewind:
        	if (isPlaylistActive()) {
        		audioService.seekTo(0);
        		if (cacheService != null && playlist != null) {
    				AudioItem audioItem = playlist.getCurrentItem();
    				if (audioItem != null)
    					cacheService.setCacheSize(audioItem.uri, 0);
        		}
        		if (getSeekBar() != null && isPlayingThisTrack()) {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
        	}
        	return true;
        case R.id.stop:
        	if (isPlaylistActive()) {
        		Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null,
        				getApplicationContext(), AudioService.class);
        		startService(stopIntent);
        	}
        	return true;
        case R.id.delete:
        	if (cacheService != null)
				cacheService.deleteCached(getCurrentFileName());
		    else {
		    	Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
		    			null, getApplicationContext(), AudioCacheService.class);
		    	deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
		    	startService(deleteIntent);
		    }
        	return true;
        case R.id.download:
        	if (cacheService != null) {
				cacheService.startDownload(getCurrentFileName(), false);
        	} else {
        		Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
        				null, getApplicationContext(), AudioCacheService.class);
        		downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileName());
				downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
        		startService(downloadIntent);
        	}
        	return true;
        case R.id.cancel_download:
        	if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileName());
        	}
        	return true;
        case R.id.share:
        	// The share text defaults to the activity title; with a shown item it becomes the
        	// title, an optional parenthesised list of artist, album and publish date, then the
        	// item URI. Example: title "T", artist "A", album "B" and a parseable date give "T (A,
        	// B, <date>) uri".
        	String audioItemTitle = "";
        	String shareTitle = getTitle().toString();
        	
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItemTitle = audioItem.title;
					String audioItemArtist = audioItem.artist;
					String audioItemAlbum = audioItem.album;
					String audioItemDate = audioItem.date;
					
					boolean hasArtist = audioItemArtist != null && audioItemArtist.length() > 0;
					boolean hasAlbum = audioItemAlbum != null && audioItemAlbum.length() > 0;
					boolean hasDate = audioItemDate != null && audioItemDate.length() > 0;
					
					if (hasArtist || hasAlbum || hasDate)
						audioItemTitle += " (";
					if (hasArtist) {
						audioItemTitle += audioItemArtist;
						if (hasAlbum) {
							audioItemTitle += ", " +
								audioItemAlbum;
						}
						if (hasDate) {
							// Dates are included only when DateParser understands them, and then
							// in abbreviated date-only form.
							Date itemPublishDate = DateParser.parse(audioItemDate);

							if (itemPublishDate != null) {
								audioItemTitle += ", " + 
									DateUtils.formatDateTime(this, itemPublishDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasAlbum) {
						audioItemTitle += audioItemAlbum;
						if (hasDate) {
							Date itemPublishDate = DateParser.parse(audioItemDate);

							if (itemPublishDate != null) {
								audioItemTitle += ", " + 
									DateUtils.formatDateTime(this, itemPublishDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					} else if (hasDate) {
						Date itemPublishDate = DateParser.parse(audioItemDate);

						if (itemPublishDate != null) {
							audioItemTitle += DateUtils.formatDateTime(this, itemPublishDate.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					
					if (hasArtist || hasAlbum || hasDate)
							audioItemTitle += ")";
					
					audioItemTitle += " ";
					audioItemTitle += audioItem.uri;
				}
				shareTitle = audioItemTitle;
	        }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The composed title is placed into the listening_to string as plain text for any app
            // that handles ACTION_SEND.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
            break;
        case R.id.goto_current_track:
        	// Jumps the screen to the playlist's current track, or explains with a toast why it
        	// cannot.
        	int currentTrackIndex = -1;
        	if (playlist != null) {
        		currentTrackIndex = playlist.getCurrentIndex();
        		if (currentTrackIndex != -1) {
        			showTrack(currentTrackIndex);
        		} else {
        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
        				.show();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
    				.show();
        	}
        	return true;
        case R.id.preferences:
        	intent = new Intent(this, PodcastPreferences.class);
        	break;
        default:
        	return super.onOptionsItemSelected(item);
        }
        
        startActivity(intent);
        
        return true;
    }

	/**
	 * A new request to an existing instance replaces its intent, takes the currently loaded
	 * playlist if there is one, and shows the requested track; a missing TRACK_INDEX keeps the
	 * current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist loadedPlaylist = Podcast11956_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null)
				playlist = loadedPlaylist;
			
			int startTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (startTrackIndex != -1)
				showTrack(startTrackIndex);
		}
	}
	
	/**
	 * Fills the whole screen for one playlist item and makes it the shown track. Indexes without
	 * an item change nothing. After the text fields it refreshes cache status, progress, duration,
	 * stored position, menu items and playback controls in that order.
	 */
	private void showTrack(int currentTrackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			
			if (audioItem != null) {
				trackIndex = currentTrackIndex;
				
				String showTitle = audioItem.title;
				String showDescription = audioItem.description;
				String showDate = "";
				
				// A parseable date is shown relative to now with minute resolution and
				// abbreviated; an unparseable one is shown as the raw text; none hides the date
				// line.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date itemPublishDate = DateParser.parse(audioItem.date);
					Date currentDate = new Date();
					if (itemPublishDate != null) {
						showDate = DateUtils.getRelativeTimeSpanString(itemPublishDate.getTime(),
								currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
							.toString();
					} else {
						showDate = audioItem.date;
					}
				}
				
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				
				if (titleTextView != null)
					titleTextView.setText(showTitle);
				
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				
				String trackLabel = "";
				
				// The track label is 1-based: index 0 in a playlist of 10 passes 1 and 10 to the
				// x_of_y string.
				if (trackIndex != -1 && playlist != null) {
					trackLabel =
						getString(R.string.x_of_y,
								trackIndex + 1,
								playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackLabel);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}
				
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				
				if (showDate != null && showDate.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(showDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				
				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description falls back to the no_description string; an empty one is
					// shown as is.
					descriptionTextView.setText(showDescription == null ?
						getString(R.string.no_description) :
						showDescription);
				}
				
				String showArtist = "";
				
	         	TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
	         	View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				
				if (showArtist.length() > 0) {
			         if (artistHeadingTextView != null)
			        	artistHeadingTextView.setVisibility(View.VISIBLE);
			         if (artistLine != null)
			        	 artistLine.setVisibility(View.VISIBLE);
			         if (artistTextView != null) {
		        		artistTextView.setText(showArtist);
		        		artistTextView.setVisibility(View.VISIBLE);
		        	 }
				} else {
			         if (artistHeadingTextView != null)
			        	 artistHeadingTextView.setVisibility(View.GONE);
			         if (artistLine != null)
			        	 artistLine.setVisibility(View.GONE);
			         if (artistTextView != null)
			        	 artistTextView.setVisibility(View.GONE);
				}

				refreshStatus(audioItem.uri);
				
				// The progress bar stays only while the file is actually downloading, so switching
				// away from a downloading track hides it.
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				
				// The item's duration is multiplied by 1000 for the seek bar maximum, e.g. 90
				// becomes 90000, the same scale as the positions fed to the bar. A duration of 0
				// or less leaves the old total and maximum untouched.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				
				restoreSeekPosition(audioItem.uri);
				
				updateGoToTrackItem();
				updateDownloadItems();
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + ActivityUtils.getAppName(this, themeColor) + ")";
			}
		}
	}
	
	/**
	 * Brings buttons, blink, seek bar and status into line with the service's current state, the
	 * same rules the state broadcast applies. If the service is on another track the screen shows
	 * the play button and no blink.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			
			if (!isPlayingThisTrack()) {
				setPlaybackControls(false);
				stopTimeBlink();
				return;
			}
			setPlaybackControls(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getState();            
			
			if (state == AudioService.PlaybackState.Playing) {
			
				updateSeekBar();
				stopTimeBlink();

				String filename = getCurrentFileName();
				
				CacheItem.CacheStatus status = resolveStatus(filename, CacheItem.CacheStatus.PLAYING);
				
				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Paused) {
			
				startTimeBlink();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
			
				resetSeekBar();
				stopTimeBlink();

				String filename = getCurrentFileName();
				
				CacheItem.CacheStatus status = resolveStatus(filename, CacheItem.CacheStatus.STOPPED);

				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
			
				stopTimeBlink();
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() &&
						(cacheService == null || !cacheService.isFileCached(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the kept menu items between
	 * menu preparations. The cancel item here requires an actual download, not a queued one. The
	 * menu is invalidated only when some item really changed.
	 */
	private void updateDownloadItems() {
		boolean menuItemStateChanged = false;
		if (cacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable =
				audioItem != null && audioItem.isRemote() &&
				!cacheService.isFileCached(filename);
			
			if (downloadItem != null) {
				boolean making_item_visible = isDownloadable &&
					isDownloadable(filename);
				if (downloadItem.isVisible() != making_item_visible) {
					downloadItem.setVisible(making_item_visible);
					menuItemStateChanged = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean making_item_visible = isDownloadable &&
					isDownloading(filename);
				if (cancelDownloadItem.isVisible() != making_item_visible) {
					cancelDownloadItem.setVisible(making_item_visible);
					menuItemStateChanged = true;
				}
			}
			
			if (deleteItem != null) {
				boolean making_item_visible =
					cacheService.isFileCached(getCurrentFileName());
				if (deleteItem.isVisible() != making_item_visible) {
					deleteItem.setVisible(making_item_visible);
					menuItemStateChanged = true;
				}
			}
		} else {
			// Without a cache service or playlist every download-related item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuItemStateChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuItemStateChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuItemStateChanged = true;
			}
		}
		
		if (menuItemStateChanged)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Stops the blink timer and forces the time to stay visible.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The blink timer's runnable does the toggling; starting it while already running is left to
	 * BlinkTimer.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * A null or empty name never matches, so with no shown track, whose file name is "", no
	 * broadcast is treated as current.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 &&
				filename.equals(getCurrentFileName()));
	}
	
	/**
	 * The time text is reset even when the seek bar view is missing.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Refreshes the seek bar from the best source. When the service is prepared on this track it
	 * uses the live position and duration and starts the once-a-second updater if playing.
	 * Otherwise it shows the position stored in the cache. It then installs the drag listener and
	 * sets the buttons.
	 */
	private void updateSeekBar() {
		// The view is looked up again on every call rather than reusing the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isTrackActive = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex;
			
			if (audioService.isPrepared() && isTrackActive) {
				seekBar.setMax(audioService.getDuration());
				
				String currentTime;
				String totalTime;
				
				int seekPosition = audioService.getPosition();
				
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					currentTime  = TimeFormatter.formatTime(seekPosition); 
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				
				int duration = audioService.getDuration();
				// A non-positive duration shows "0:00" as the total.
				totalTime = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
				
				setTotalTime(totalTime);
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem currentItem = playlist != null ?
						playlist.getItem(trackIndex) :
						null;
				
				if (cacheService != null && currentItem != null) {
					int cacheIndex = cacheService.getCacheIndex(currentItem.uri);
					
					String cachePositionText;
					// A stored position of 0 or below is shown as the start of the track.
					if (cacheIndex > 0) {
						seekBar.setProgress(cacheIndex);
						cachePositionText = TimeFormatter.formatTime(cacheIndex);
					} else {
						seekBar.setProgress(0);
						cachePositionText = "0:00";
					}
					
					setCurrentTime(cachePositionText);
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar arg0, int position, boolean userChanged) {
					// Only drags by the user act; programmatic setProgress calls from the updater
					// would otherwise loop back into seeks. The service is moved only when it is
					// on this track, but the new position is always stored so a later play starts
					// from it.
					if (userChanged && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentIndex == trackIndex) {
							audioService.seekTo(position);
						}
						setCurrentTime(TimeFormatter.formatTime(position));
						if (cacheService != null)
							cacheService.setCacheSize(getCurrentFileName(), position);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekbar) { }
			});
		
			// The pause button shows only when the service is playing this very track.
			boolean isPlayingThisTrack =
				audioService.isPlaying() &&
				isTrackActive;
			setPlaybackControls(isPlayingThisTrack);
		}
	}
	
	/**
	 * The play position sent with PLAY requests; 0 when the seek bar view is not present.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}
	
	@Override
	public void onBackPressed()
	{
		// Calling finish first closes this screen even when the base back handling would do
		// something else.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Only the shown track index is kept; the playlist is reloaded from the playlist manager
		// in onStart.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
		
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Reloads the playlist and track, reads the default play mode, binds both services if not
	 * already bound or pending, and registers the three local receivers. onStop undoes each step,
	 * so the bind flags and receiver fields are reset in between.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast11956_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			int startTrackIndex;
			
			// An index kept in memory or restored from saved state wins over the intent's
			// TRACK_INDEX extra.
			if (trackIndex != -1) {
				startTrackIndex = trackIndex;
				showTrack(startTrackIndex);
			} else {
				Intent intent = getIntent();
				
				if (intent != null) {
					startTrackIndex = intent.getIntExtra("TRACK_INDEX",
							-1);
					
					if (startTrackIndex != -1) {
						showTrack(startTrackIndex);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, not started; startAudioService starts it when
		// playback is requested, so the service can outlive this screen.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent audioServiceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound; BIND_NOT_FOREGROUND keeps the binding from
		// raising the service's process priority to the foreground level. If already bound, the
		// two cache files are selected again as onServiceConnected does.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheServiceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_NOT_FOREGROUND);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast11956_cache.dat");
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field so the next onStart registers a fresh one. LocalBroadcastManager only delivers
		// broadcasts sent inside this app's process.
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter =
					new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
				receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
				receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
				receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
				receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver,
						receiverFilter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver,
						receiverFilter);
		}
			
		if (cacheServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver,
						receiverFilter);
		}
		
		// Fills the seek bar from any state already known; the connection callbacks call
		// updateSeekBar again once the services arrive.
		updateSeekBar();
	}
	
	/**
	 * Saves the cache state, unbinds both services and unregisters every receiver, resetting each
	 * flag so onStart sets everything up again. The status view and seek bar references are
	 * dropped so they are looked up afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// The save request gets the cache service before it is unbound and nulled below.
		AudioCacheService.requestSave(this, cacheService);
		
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			
			cacheServiceReceiver = null;
		}
		
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * Looks the view up once and caches it; a missing view silently drops the text.
	 */
	private void setTotalTime(String totalTimeStr) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeStr);
	}
	
	private void setCurrentTime(String currentTimeStr) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeStr);
	}
	
	/**
	 * Go-to-track is shown when the service holds this playlist and a track is shown, but the
	 * playlist's current index is a different track. The menu is invalidated only on a real
	 * visibility change.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) { 
			boolean menuItemStateChanged = false;
			boolean making_item_visible =
				audioService != null && trackIndex != -1 &&
				isPlaylistActive() && !isCurrentPlaylistTrack();
			if (goToTrackItem.isVisible() != making_item_visible) {
				goToTrackItem.setVisible(making_item_visible);
				menuItemStateChanged = true;
			}
			
			if (menuItemStateChanged)
				supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Writes free text such as buffering, progress or error messages into the same view that
	 * setStatusText uses.
	 */
	private void setStatusMessage(String message) {
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setText(message);
	}
	
	/**
	 * STOPPED and READY clear the status line instead of showing a label; every other status shows
	 * its label text.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);
		
		if (statusTextView != null) {
			if (status == CacheItem.CacheStatus.STOPPED ||
				status == CacheItem.CacheStatus.READY)
				statusTextView.setText("");
			else
			statusTextView.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Only a stored position above 0 moves the bar, so a file never played keeps the bar as it
	 * was.
	 */
	private void restoreSeekPosition(String filename) {
		// Restore last seek position for this file
		if (cacheService != null) {
			int cacheIndex = cacheService.getCacheIndex(filename);
			String cacheTimeText;
			if (cacheIndex > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(cacheIndex);
					cacheTimeText = TimeFormatter.formatTime(cacheIndex);
					setCurrentTime(cacheTimeText);
				}
			}
		}
	}
	
	/**
	 * Without a bound cache service the status line is left unchanged.
	 */
	private void refreshStatus(String filename) {
		// Update the current status display
		if (cacheService != null) {
			setStatusText(cacheService.getStatus(filename));
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * NONE stands for "unknown" when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String from_uri) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE; 	
		if (cacheService != null) {
			status = cacheService.getStatus(from_uri);
		}
		return status;
	}
	
	/**
	 * Returns the shown item's URI, which serves as its cache key, or "" when there is no playlist
	 * or shown item.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				return currentItem.uri;
		}
		return "";
	}
	
	/**
	 * True when the service holds this activity's playlist on any track, while isPlayingThisTrack
	 * also needs the service on the shown track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentPlaylistTrack() {
		// Compares the playlist's own current index, not the service's, with the shown track.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex;
	}

    /**
     * Handles cache service broadcasts for the shown file: download finished or already present,
     * deleted, cancelled, failed or status changed, plus cache files loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String from_uri;
			
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				// Only loads of the two cache files this activity selects trigger a menu update.
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11956_cache.dat"))) {
					updateDownloadItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
					from_uri.equals(getCurrentFileName())) {
					updateDownloadItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
						from_uri.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateDownloadItems();
					// A finished download or an already cached file hides the progress bar,
					// removes the download items and shows DOWNLOADED.
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// -1 marks "service not on this track", and then only the status is
						// stored, without a position.
						int playbackPosition = isPlayingThisTrack() ?
								audioService.getPosition() : -1;
						if (playbackPosition != -1) {
							// When the service is on this track the current position is stored
							// together with the DOWNLOADED status, so a later play from the cache
							// resumes there.
							cacheService.setItemState(from_uri, playbackPosition,
								CacheItem.CacheStatus.DOWNLOADED);						
						} else {
							cacheService.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
						from_uri.equals(getCurrentFileName())) {
					// The deleted message stays for a while, then the runnable replaces it by the
					// most relevant status: playing, then paused, then whatever the cache reports.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
						handler.postDelayed(new Runnable() {
							@Override
							public void run() { 
								// Update status text to reflect playback status
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFileName()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFileName()));
								}
								// The menu update is deferred with the status so the delete item
								// disappears once the message is replaced.
								updateDownloadItems();
							}
						},
						4500L); // Show the deleted status for 4.5 seconds
					String notifyMessage = context.getString(R.string.downloaded_file_deleted);
					// Besides the status line, a long toast confirms the deletion.
					Toast.makeText(Podcast11956_Episode.this, notifyMessage, Toast.LENGTH_LONG)
							.show();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
						from_uri.equals(getCurrentFileName())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateDownloadItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 &&
						from_uri.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					
					// Same error display rule as the downloader receiver: a message when given,
					// otherwise the ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						String displayMessage = context.getString(R.string.error_message,
								errorMessage);
						setStatusMessage(displayMessage);
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateDownloadItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes carry the file in the FILE extra rather than FROM_URI.
				from_uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (from_uri != null && from_uri.length() > 0 &&
						from_uri.equals(getCurrentFileName())) {
					String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheStatus constant; Enum.valueOf throws
						// for any other name.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

						setStatusText(status);
						updateDownloadItems();
					}
				}
				return;
			}
		}
	}
}
