/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete the cached copy. Playback runs in AudioService and downloads and
 * saved positions live in AudioCacheService; the activity binds to both in onStart and releases
 * them in onStop, so either service reference is non-null only between its connection callback and
 * onStop. Local broadcasts from the audio service, the file downloader and the cache service feed
 * receivers that update the seek bar, time text, status text, play/pause buttons and menu items,
 * but only when the broadcast concerns the episode shown. The shown episode is trackIndex, and
 * many checks compare it and the playlist with the service's own playlist and current index to
 * decide whether live playback state applies here. Player type 2 marks playback started from this
 * screen.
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

/**
 * The activity's state is split between fields filled in lifecycle callbacks and service
 * references that can vanish at any time, so most methods check for null before touching a view,
 * the playlist or either service.
 */
public class Podcast11964_Episode extends AndromoActivity
{
	//	constants
	private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids for items added to the long-press context menu in onCreateContextMenu and matched in
	 * onContextItemSelected; together with the one above they run from 11 to 19 and must stay
	 * distinct from one another.
	 */
	private static final int CTX_MENU_DOWNLOAD = 12;
	private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_STREAM = 14;
	private static final int CTX_MENU_PLAY = 15;
	private static final int CTX_MENU_PAUSE = 16;
	private static final int CTX_MENU_STOP = 17;
	private static final int CTX_MENU_REWIND = 18;
	private static final int CTX_MENU_DELETE = 19;

	/**
	 * Static, so it is shared by every instance; when false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items and the context menu omits its two download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared checker that isParentReachable asks whether a parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Intent actions
	private static final String ACTION_START = "com.zalnodor.murottalalquran.quranmp3.audio.action.START";
	/**
	 * Together with the start action above, these are sent to AudioService with startService or
	 * bindService, and the three cache actions below go to AudioCacheService when it is not bound;
	 * the strings must match what those services handle.
	 */
	private static final String ACTION_PLAY = "com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.zalnodor.murottalalquran.quranmp3.audio.action.STOP";
	private static final String CACHE_ACTION_START = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START";
	private static final String CACHE_ACTION_DOWNLOAD = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE";

	// Intent keys
	private static final String TRACK_INDEX = "TRACK_INDEX";
	/**
	 * TRACK_INDEX is read from the intent that launches or re-targets this screen, with -1 meaning
	 * absent; the namespaced keys are shared with the services and appear in the broadcasts and
	 * command intents used here.
	 */
	private static final String EXTRA_FILE = "com.zalnodor.murottalalquran.quranmp3.extra.FILE";
	private static final String EXTRA_FILENAME = "com.zalnodor.murottalalquran.quranmp3.extra.FILENAME";
	private static final String EXTRA_FROM_URI = "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.zalnodor.murottalalquran.quranmp3.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE";
	private static final String EXTRA_CURRENT_ITEM = "com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM";
	private static final String EXTRA_TRACK_INDEX = "com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO";
	private static final String EXTRA_PROGRESS_BYTES = "com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE";
	private static final String EXTRA_SEEK_POSITION = "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION";
	private static final String EXTRA_STATUS = "com.zalnodor.murottalalquran.quranmp3.extra.STATUS";

	/**
	 * Actions broadcast by AudioService through LocalBroadcastManager; all five are placed in the
	 * filter built in onStart and handled by AudioServiceReceiver.
	 */
	private static final String BCAST_STATE_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED";
	private static final String BCAST_POSITION_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED";
	private static final String BCAST_TRACK_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED";
	private static final String BCAST_NOW_PLAYING_TEXT_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR";

	/**
	 * Download events from the file downloader; FileDownloaderReceiver acts on progress,
	 * cancellation and error, each only when the broadcast's source URI equals the current file.
	 */
	private static final String DOWNLOADER_BCAST_DOWNLOADED = "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BCAST_PROGRESS = "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BCAST_CANCELLED = "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR";

	/**
	 * Cache service events handled by AudioCacheServiceReceiver, which in every branch except
	 * LOADED filters by the URI or file extra before touching the screen.
	 */
	private static final String CACHE_BCAST_LOADED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED";
	private static final String CACHE_BCAST_DOWNLOADING = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING";
	private static final String CACHE_BCAST_DOWNLOADED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_BCAST_STATUS_CHANGE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE";
	private static final String CACHE_BCAST_ALREADY_IN_CACHE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String CACHE_BCAST_DELETED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED";
	private static final String CACHE_BCAST_CANCELLED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED";
	private static final String CACHE_BCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR";


	/**
	 * Obtained once in onCreate and used for every receiver registration in onStart and
	 * unregistration in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers one only when the field is null, and onStop unregisters it and sets it back to
	 * null, so repeated start/stop cycles never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Set just before bindService so onStart does not issue a second bind while the first is still
	 * pending; onStop clears each flag only when the matching connection had been established.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;

	// View references
	private boolean shareEnabled = true;
	/**
	 * Filled in onCreateOptionsMenu and null until the menu exists, which is why every use of
	 * these menu items checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private Playlist playlist;
	/**
	 * Looked up lazily the first time download progress arrives or the bar has to be hidden.
	 */
	private ProgressBar downloadProgressBar;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onStop; it may be null at any
	 * point where a broadcast or click arrives.
	 */
	private AudioService audioService;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioCacheService audioCacheService;
	/**
	 * View references cached on first lookup; statusText and seekBar are dropped in onStop and
	 * looked up again on demand.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeTotalText;
	private TextView timeCurrentText;
	private TextView statusText;
	private SeekBar seekBar;

	/**
	 * -1 until onCreate resolves this activity's index by class name through ActivityUtils; the
	 * index is then passed to ActivityUtils.getAppName.
	 */
	int sourceId = -1;

	/**
	 * True only between a successful connection callback and onStop or an unexpected disconnect;
	 * the cache flag is set even when the binder yields no service object.
	 */
	private boolean audioServiceConnected;
	private boolean cacheServiceBound;

	/**
	 * Phase of the paused-time blink, flipped on each blink tick.
	 */
	private boolean timeTextVisible;

	//	toggles the visibility of the current time text on each tick
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies the current phase and then flips it, so successive ticks alternate
			// visible and invisible; stopTimeBlink forces the text visible again. Until
			// setCurrentTimeText has looked up the view, a tick does nothing.
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});
	/**
	 * Colour used for the control icons and texts; replaced by applyToolbarColor, either with an
	 * explicit tint or with the theme's toolbar colour.
	 */
	private int toolbarTint = 0xdfffffff;

	/**
	 * Muted swatch colour last applied to the controls and header backgrounds.
	 */
	private int toolbarColor;

	//	other fields
	private int trackIndex = -1;
	/**
	 * Default play mode used by the play button and the context menu's Play entry; onStart
	 * replaces it with the user's preference each time the screen starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no item there; the broadcast handlers reject empty URIs before comparing, so the empty
	 * result never matches an incoming file.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Lazily finds the seek bar; callers then use the seekBar field directly once this returns
	 * non-null.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * A tint of 0xFFFFFFFF, which is the int -1 that onCreate passes, means use the theme: the
	 * toolbar_theme attribute's colour becomes the tint. If that attribute resolves to 0,
	 * toolbarTint keeps its previous value, the field initialiser's colour on first use. Any other
	 * tint is stored as given. The stored tint is then applied to the play and pause icons and to
	 * the time, status, track and date texts.
	 */
	private void applyToolbarColor(int tint)
	{
		if (tint == 0xFFFFFFFF)
		{
			int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				int color = ThemeUtils.getThemeColor(this, toolbarStyle);
				tint = color;
				toolbarTint = tint;
			}
		}
		else
		{
			toolbarTint = tint;
		}

		// SRC_IN keeps each icon's shape and alpha but replaces its colour with the tint.
		ImageView ivPlay = (ImageView) findViewById(R.id.play);
		if (ivPlay != null)
			ivPlay.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		ImageView ivPause = (ImageView) findViewById(R.id.pause);
		if (ivPause != null)
			ivPause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(toolbarTint);

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(toolbarTint);

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(toolbarTint);

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(toolbarTint);

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(toolbarTint);
	}

	/**
	 * The cache service's stored status wins over the caller's default unless the service is
	 * unbound or reports NONE. For example, a Playing state with a cache status of DOWNLOADED
	 * shows DOWNLOADED rather than PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String currentFile, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null)
			cacheStatus = audioCacheService.getStatus(currentFile);
		if (cacheStatus != CacheItem.CacheStatus.NONE)
			return cacheStatus;
		return defaultStatus;
	}

	/**
	 * Starting the service before binding lets it keep running after this activity unbinds in
	 * onStop. When already connected no new bind is made, so onServiceConnected will not fire
	 * again and the seek bar is refreshed here instead.
	 */
	private void startAudioService(Intent intent)
	{
		//	start the service
		startService(intent);

		//	bind to it
		if (!audioServiceConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so branches of onCreateContextMenu
	 * that reach the same item twice do not duplicate it; every entry uses group 0 and order 0.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int resId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, resId);
	}

	/**
	 * Plays using the playerType field, which holds the preferred mode read in onStart rather than
	 * a mode fixed at construction.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playEpisode(playerType);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Acts only when the service is positioned on this track. The cache status is set to PAUSED
	 * before the pause command is sent; the buttons and time display change later, when the
	 * service broadcasts its new state.
	 */
	private void pausePlayback()
	{
		if (audioService != null && isPlayingCurrentTrack())
		{
			if (audioCacheService != null)
			{
				String currentFile = getCurrentFile();
				audioCacheService.setStatus(currentFile, CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent(ACTION_PAUSE, null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and a click on the surrounding buttons
	 * container triggers the opposite of the current state: pause while playing, play otherwise.
	 * Views are looked up lazily on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reconciles this screen's playlist with the one the service holds as soon as the binding
	 * completes, then restores blink and menu state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder carries a reference to the service; when it yields null the connection is
			// left unmarked and nothing else runs.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			if (audioService == null)
				return;
			audioServiceConnected = true;

			setupSeekBar();

			// With a playlist of its own: an empty service playlist is replaced by ours with
			// player type 2; an identical playlist is adopted so both share one current index and
			// state; a different playlist is replaced only when the service is not preparing,
			// playing or paused, so playback started elsewhere is not cut off.
			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Forces onPrepareOptionsMenu to run again now that the service and its playlist
				// are known, so the go-to-current-track item is recomputed.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// If the service is paused on the track shown here, the current time resumes
					// blinking as it would after a Paused broadcast.
					if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							AudioItem currentlyPlaying = audioService.getCurrentItem();
							if (currentItem.isSameAs(currentlyPlaying))
							{
								startTimeBlink();
							}
						}
					}
				}
			}
			else
			{
				// Without a playlist of its own, the screen adopts the service's playlist only
				// when it was started with player type 2 and its recorded activity class equals
				// this class or this class name contains the recorded activity name; the service's
				// current track is then shown.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className = Podcast11964_Episode.this.getClass().getName();
					if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.activityName))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Android calls this only when the connection is lost unexpectedly; audioBindRequested
			// is left unchanged here, so onStart will not request a new bind until onStop clears
			// it.
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The flag is set even if the service reference is null, so onStop still unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// Selects the shared cache file and preloads this feed's own file; onStart repeats
				// the same pair when returning with a live binding, and CACHE_BCAST_LOADED is
				// honoured only for these two names.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11964_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatusForFile(item.uri);

						// The saved position is restored only when the service is not on this
						// track; otherwise setupSeekBar and progressUpdater already show the live
						// position and would be overwritten.
						boolean isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
						if (!isPlaylistPlaying)
							restoreSeekProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Created on the thread that constructs the activity, so runnables posted through it run on
	 * the UI thread; used to restore the status text after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms through the seek bar while the service is playing and stops
	 * rescheduling once it pauses or stops. Because onStop clears seekBar and audioService, a
	 * pending run after stop does nothing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
				if (isPlaylistPlaying)
				{
					// Despite its name, the variable holds the service's current position, in the
					// same units as getDuration, which setupSeekBar uses as the bar's maximum.
					int totalDuration = audioService.getPosition();
					if (totalDuration > 0)
					{
						seekBar.setProgress(totalDuration);
						setCurrentTimeText(TimeFormatter.formatTime(totalDuration));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Only a playing service triggers the next tick; a paused one keeps its last shown
				// position until setupSeekBar starts the updater again.
				if (audioService.isPlaying())
				{
					//	prepare for next update in one second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//	obtain manager for setting up broadcast receiver
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11964_activity_title);

		// The stub is replaced by the episode controls layout; an inflated id of -1 lets the
		// inflated view keep its own layout id, and the stub is hidden if inflation returns
		// nothing.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open the stream,
			// download and delete options built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The activity index is resolved once per instance and then passed to
		// ActivityUtils.getAppName whenever a track loads.
		if (sourceId == -1)
			sourceId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11964");

		if (savedInstanceState != null)
		{
			// Restores the index saved under "Track" by onSaveInstanceState; the track itself is
			// loaded in onStart once the playlist is available.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// Reads the launching intent's TRACK_INDEX, with -1 when absent, and takes the
				// playlist manager's current playlist before loading that index.
				int requestedIndex = intent.getIntExtra(TRACK_INDEX, -1);
				playlist = Podcast11964_PlaylistManager.getCurrentPlaylist();
				loadTrack(requestedIndex);
			}
		}

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front, even before
		// playback starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 is 0xFFFFFFFF as an int, so the theme's toolbar colour is used until
		// onToolbarSwatchReady supplies a text colour.
		applyToolbarColor(-1);
	}

	/**
	 * True when the service holds the same playlist and its current index is the shown track,
	 * whatever its playback state; paused and stopped count too.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == this.trackIndex);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Does nothing when the playlist yields no item for the index. trackIndex is updated before
	 * any view work so that getCurrentFile and the status helpers called below already refer to
	 * the new track.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				final String title = item.title;
				final String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0)
				{
					final Date parsedDate = DateParser.parse(item.date);
					final Date now = new Date();
					if (parsedDate != null)
					{
						// Relative time at minute resolution with abbreviated units. When the date
						// cannot be parsed, the raw string is shown instead.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = item.date;
					}
				}

				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(title);

				tv = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The position is shown one-based: trackIndex 0 in a playlist of 12 formats
					// x_of_y with 1 and 12.
					String trackDesc = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (tv != null)
					{
						tv.setText(trackDesc);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
						tv.setVisibility(View.GONE);
				}


				tv = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// A missing description shows the no_description string instead of leaving the
				// previous track's text.
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null)
					tv.setText(description == null ? getString(R.string.no_description) : description);

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artist = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(artistName);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				// The status comes from the cache; the download bar is hidden unless this file is
				// downloading, so a bar left from another track does not linger.
				updateStatusForFile(item.uri);
				CacheItem.CacheStatus cacheStatus = getCacheStatus(item.uri);
				if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// The bar's maximum is item.duration * 1000, so a duration of 90 gives a maximum
				// of 90000; a zero or negative duration leaves the total time and maximum as they
				// were.
				if (item.duration > 0)
				{
					String totalTimeText = TimeFormatter.formatDuration(item.duration);
					setTotalTimeText(totalTimeText);
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// The saved position is shown first; syncWithService below can then replace the
				// buttons, status and blink with the service's live state when it is on this
				// track.
				restoreSeekProgress(item.uri);

				updateGotoTrackItem();
				updateMenuItems();

				//	sync our time and button state with the service
				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, sourceId)).append(")");
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * The bar's position is the start offset passed as EXTRA_SEEK_TO when playback begins, and 0
	 * when no seek bar is found.
	 */
	private int getSeekProgress()
	{
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity classes come from a resource array rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor)
	{
		// -1 marks the absence of a usable swatch; the backgrounds then keep their colour while
		// the text tint is still applied.
		final int preferredThemeColor = -1;

		if (mutedColor != preferredThemeColor)
		{
			toolbarColor = mutedColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);

			LinearLayout layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// A text colour of -1 equals 0xFFFFFFFF, so applyToolbarColor falls back to the theme
		// colour in that case.
		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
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
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11964_activity_title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored under "Track", the key onCreate reads back, so a recreated activity returns to
		// the same episode.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * The cache service's getCacheIndex value for the path is treated as a saved position; only
	 * positive values move the bar and time text, so 0 leaves whatever is shown.
	 */
	private void restoreSeekProgress(String path)
	{
		if (audioCacheService != null)
		{
			int cachedDuration = audioCacheService.getCacheIndex(path);
			if (cachedDuration > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(cachedDuration);
				setCurrentTimeText(TimeFormatter.formatTime(cachedDuration));
			}
		}
	}

	private void stopTimeBlink()
	{
		// Without the time view there is nothing to restore, and the blink runnable itself does
		// nothing while that view is missing.
		if (blinkHelper == null || timeCurrentText == null)
			return;
		blinkHelper.stop();
		// Forces the text visible, since stopping mid-blink could otherwise leave it hidden.
		timeCurrentText.setVisibility(View.VISIBLE);
	}

	/**
	 * Translates audio service broadcasts into UI updates for this screen, ignoring or resetting
	 * for playback that belongs to another screen or track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (BCAST_STATE_CHANGED.equals(action))
			{
				String stateName = intent.getStringExtra(EXTRA_STATE);
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra(EXTRA_CURRENT_ITEM);

				// Unless the broadcast comes from type-2 playback whose item is the playlist's
				// current item at the shown index, the controls are reset to idle; playback
				// started elsewhere therefore shows play, a zero position and no blink here.
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					return;
				}

				// Enum.valueOf requires the extra to be an exact PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
				CacheItem.CacheStatus status;

				// Playing shows PLAYING unless the cache holds another status, refreshes the seek
				// bar and stops blinking; Paused shows PAUSED and blinks; Stopped shows STOPPED or
				// the cache status and zeroes the bar.
				if (state == AudioService.PlaybackState.Playing)
				{
					status = CacheItem.CacheStatus.PLAYING;
					status = resolveCacheStatus(getCurrentFile(), status);
					setupSeekBar();
					stopTimeBlink();
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					status = CacheItem.CacheStatus.PAUSED;
					startTimeBlink();
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					status = CacheItem.CacheStatus.STOPPED;
					status = resolveCacheStatus(getCurrentFile(), status);
					resetSeekBar();
					stopTimeBlink();
				}
				else
				{
					// Preparing shows buffering only for remote items not yet cached; it and any
					// other state return before setStatusText, so the status text stays as it was.
					if (state == AudioService.PlaybackState.Preparing)
					{
						stopTimeBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								boolean isCached = (audioCacheService != null && audioCacheService.isFileCached(item.uri));
								if (!isCached)
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					return;
				}

				setStatusText(status);

				// Only a Playing state can change whether the go-to-current-track item should be
				// visible.
				if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
				{
					updateGotoTrackItem();
				}
			}
			else if (BCAST_POSITION_CHANGED.equals(action))
			{
				String file = intent.getStringExtra(EXTRA_FILE);
				// Positions for other files are ignored; for this file the position also goes to
				// the cache, so restoreSeekProgress can show it after a restart.
				if (isCurrentFile(file))
				{
					int duration = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(duration);
						setCurrentTimeText(TimeFormatter.formatTime(duration));
					}

					if (audioCacheService != null)
						audioCacheService.setCacheSize(file, duration);
				}
			}
			else if (BCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				//	the now-playing text is not shown on this screen
			}
			else if (BCAST_TRACK_CHANGED.equals(action))
			{
				// The local variable shadows the field, hence the qualified comparison; the screen
				// follows the service to a new track only while the service holds this playlist.
				int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				if (trackIndex != Podcast11964_Episode.this.trackIndex && isPlaylistPlaying())
				{
					loadTrack(trackIndex);
				}
			}
			else if (BCAST_ERROR.equals(action))
			{
				// Shown for any error broadcast while the service is bound, without checking which
				// file failed.
				if (audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Applies the same state-to-UI mapping as the STATE_CHANGED broadcast, but without checking
	 * the player type. When the service is not on the shown track, the controls are left idle.
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;
		// When the service is elsewhere, the buttons show play and the blink stops, and the status
		// text is left untouched.
		if (!isPlayingCurrentTrack())
		{
			updatePlayPauseButtons(false);
			stopTimeBlink();
			return;
		}

		//	set the buttons' state to reflect the current service state
		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);

		CacheItem.CacheStatus status;
		AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			status = CacheItem.CacheStatus.PLAYING;
			status = resolveCacheStatus(getCurrentFile(), status);
			setupSeekBar();
			stopTimeBlink();
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			status = CacheItem.CacheStatus.PAUSED;
			startTimeBlink();
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			status = CacheItem.CacheStatus.STOPPED;
			status = resolveCacheStatus(getCurrentFile(), status);
			resetSeekBar();
			stopTimeBlink();
		}
		else
		{
			if (state == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote())
					{
						boolean isCached = (audioCacheService != null && audioCacheService.isFileCached(item.uri));
						if (!isCached)
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}

			return;
		}

		setStatusText(status);
	}

	/**
	 * Compares playlists only, so it is also true when the service is on a different track of this
	 * playlist; stop, rewind and track-change handling rely on that.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Starts the blink; stopTimeBlink ends it and makes the time visible again.
	 */
	private void startTimeBlink()
	{
		if (blinkHelper == null)
			return;
		blinkHelper.start();
	}

	/**
	 * Resets progress to zero, looking up the bar if needed; the time text is set to zero even
	 * when no bar exists.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Rejects null and empty names, so an empty getCurrentFile result never matches.
	 */
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}

	/**
	 * Visible when the service holds this playlist and its current index differs from the shown
	 * track; the menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		boolean currentVisible = (gotoCurrentTrackItem != null && gotoCurrentTrackItem.isVisible());
		boolean visible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
		if (gotoCurrentTrackItem != null && currentVisible != visible)
		{
			gotoCurrentTrackItem.setVisible(visible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The bar is looked up again on each call because onStop discards it. When the service is
	 * prepared and on this track, its duration and position drive the bar and the updater starts
	 * if playing; otherwise the cache's saved position is shown, or zero when none is saved or the
	 * cache is unbound.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

		if (audioService.isPrepared() && isPlaylistPlaying)
		{
			seekBar.setMax(audioService.getDuration());

			int totalDuration = audioService.getPosition();
			if (totalDuration > 0)
			{
				seekBar.setProgress(totalDuration);
				setCurrentTimeText(TimeFormatter.formatTime(totalDuration));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int maxDuration = audioService.getDuration();
			// A zero duration shows 0:00 rather than a formatted zero.
			String totalTimeText = (maxDuration > 0) ? TimeFormatter.formatTime(maxDuration) : "0:00";
			setTotalTimeText(totalTimeText);

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);
			if (audioCacheService != null && item != null)
			{
				int cachedDuration = audioCacheService.getCacheIndex(item.uri);
				if (cachedDuration > 0)
				{
					seekBar.setProgress(cachedDuration);
					String durationText = TimeFormatter.formatTime(cachedDuration);
					setCurrentTimeText(durationText);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				// Without the cache service or an item only the bar is zeroed, and the time text
				// keeps its previous value.
				seekBar.setProgress(0);
			}
		}

		// The listener is installed again on each call. A user drag seeks the service only when it
		// is on this track, but the time text and saved position update in every case, so a later
		// play starts from the dragged point through getSeekProgress.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
					if (isPlaylistPlaying)
						audioService.seekTo(progress);

					setCurrentTimeText(TimeFormatter.formatTime(progress));

					if (audioCacheService != null)
						audioCacheService.setCacheSize(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		// Update the play button visibility
		boolean isPlaying = (audioService.isPlaying() && isPlaylistPlaying);
		updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Reflects download progress, cancellation and errors for the current file in the status text,
	 * the progress bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (DOWNLOADER_BCAST_PROGRESS.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

					// With a known size the status shows progress out of total and the bar is
					// scaled through toProgressUnits; with a total of 0 only the byte count is
					// shown and the bar is left alone.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgressBar == null)
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setMax(max);
							downloadProgressBar.setProgress(progress);
							// The bar disappears once progress reaches the maximum; for example,
							// equal progress and maximum give GONE.
							downloadProgressBar.setVisibility(((progress < max) ? View.VISIBLE : View.GONE));
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if (DOWNLOADER_BCAST_CANCELLED.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if (DOWNLOADER_BCAST_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// A non-empty message from the downloader is shown through the error_message
					// format; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the status and menu in step with cache events for the current file; LOADED events are
	 * filtered by cache file name instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (CACHE_BCAST_LOADED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the two cache files this screen selects and preloads trigger a menu
				// refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11964_cache.dat")))
					updateMenuItems();
			}
			else if (CACHE_BCAST_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if (CACHE_BCAST_DOWNLOADED.equals(action) || CACHE_BCAST_ALREADY_IN_CACHE.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();

					// The label is set from the event itself before the cache record is updated
					// below.
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						int position = -1;
						if (isPlayingCurrentTrack())
							position = audioService.getPosition();

						// A position of -1 means the service is not on this track, so only the status is stored;
						// otherwise the position is stored along with DOWNLOADED.
						if (position != -1)
							audioCacheService.setItemState(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if (CACHE_BCAST_DELETED.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					// The deleted message is shown at once and replaced 4500 ms later with the
					// live status: PLAYING or PAUSED from the service, otherwise the cache's
					// status for the current file.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						//	update to current status after screen message is done
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The runnable is not cancelled in onStop; by then both service
								// fields are null, so it only refreshes the menu items.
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
									setStatusText(audioCacheService.getStatus(getCurrentFile()));

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast11964_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if (CACHE_BCAST_CANCELLED.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if (CACHE_BCAST_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);

					updateMenuItems();
				}
			}
			else if (CACHE_BCAST_STATUS_CHANGE.equals(action))
			{
				// This event names the file under EXTRA_FILE rather than EXTRA_FROM_URI, and its
				// status extra must be an exact CacheStatus name for valueOf.
				final String fromUri = intent.getStringExtra(EXTRA_FILE);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
				{
					String statusName = intent.getStringExtra(EXTRA_STATUS);
					if (statusName != null)
					{
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Both download checks report false while the cache service is unbound.
	 */
	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a new download;
	 * PAUSED, ERROR or NONE, for example, permit one. False while the cache service is unbound.
	 */
	private boolean canDownload(String file)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Falls back to NONE while the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String path)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(path);
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * remoteCacheState is -1 for items that are not remote, 0 for remote items already cached
	 * and 1 for remote items not yet cached. The menu is invalidated only when some visibility
	 * actually changed.
	 */
	private void updateMenuItems()
	{
		boolean refresh = false;
		if (audioCacheService != null && playlist != null)
		{
			String currentFile = getCurrentFile();

			int remoteCacheState = -1;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote())
			{
				remoteCacheState = audioCacheService.isFileCached(currentFile) ? 0 : 1;
			}

			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				// Download is offered only for remote, uncached files whose status allows a new
				// download.
				boolean visible = (remoteCacheState == 1 && canDownload(currentFile));
				if (currentVisible != visible)
				{
					downloadItem.setVisible(visible);
					refresh = true;
				}
			}


			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean visible = (remoteCacheState == 1 && isDownloading(currentFile));
				if (currentVisible != visible)
				{
					cancelDownloadItem.setVisible(visible);
					refresh = true;
				}
			}


			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				// Delete is offered only for remote files that are cached; local files and assets
				// never show it.
				boolean visible = (remoteCacheState == 0 && audioCacheService.isFileCached(getCurrentFile()));
				if (currentVisible != visible)
				{
					deleteItem.setVisible(visible);
					refresh = true;
				}
			}

		}
		else
		{
			// Without the cache service or a playlist all three items are hidden, and the menu is
			// refreshed only if one was visible.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refresh = true;
			}
		}

		if (refresh)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Needs a valid index. When the service is bound it first receives this playlist with player
	 * type 2 and is activated. Local files and assets play at once; a remote, non-live item plays
	 * its cached copy if there is one, streams in STREAM mode, and otherwise starts a download.
	 */
	private void playEpisode(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (!item.isLocalFile() && !item.isAsset())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						if (audioCacheService != null)
						{
							//	already cached: play the cached copy
							if (audioCacheService.isFileCached(item.uri))
							{
								Intent intent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
								intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
								intent.putExtra(EXTRA_PLAYER_TYPE, 2);
								// The bar's position becomes the start offset and is also stored
								// in the cache so the same point is restored later.
								int seekTo = getSeekProgress();
								intent.putExtra(EXTRA_SEEK_TO, seekTo);
								audioCacheService.setCacheSize(item.uri, seekTo);
								// When the service is already streaming this file the status reads
								// STREAMING, otherwise PLAYING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudioService(intent);
								return;
							}

							if (playerType == PlayerType.STREAM)
							{
								Intent intent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
								intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
								intent.putExtra(EXTRA_PLAYER_TYPE, 2);
								int seekTo = getSeekProgress();
								intent.putExtra(EXTRA_SEEK_TO, seekTo);
								audioCacheService.setCacheSize(item.uri, seekTo);
								// When the service is already playing a local copy of this file
								// the status reads PLAYING, otherwise STREAMING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(intent);
								return;
							}

							//	otherwise download the file first
							if (canDownload(item.uri))
							{
								String url = item.uri;
								if (url != null && url.length() > 0)
								{
									// The start position is saved before the download starts; the
									// Download menu item passes false as the second argument where
									// its intent fallback sets EXTRA_AUTOPLAY false.
									if (StorageUtils.isStorageAvailable())
									{
										audioCacheService.setCacheSize(item.uri, getSeekProgress());
										if (!audioCacheService.startDownload(url, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							// Without the cache service a remote item can neither be streamed nor
							// downloaded from here, so only a toast is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files and assets skip the cache checks; a cache record for the start
					// position is written only if that service is bound.
					Intent intent = new Intent(ACTION_PLAY, null, getApplicationContext(), AudioService.class);
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 2);
					int seekTo = getSeekProgress();
					intent.putExtra(EXTRA_SEEK_TO, seekTo);
					if (audioCacheService != null)
						audioCacheService.setCacheSize(item.uri, seekTo);
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Checks the playlist's own current index, not whether the service holds this playlist.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Leaves the status untouched while the cache service is unbound; the cache connection
	 * callback calls this again once it binds.
	 */
	private void updateStatusForFile(String file)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(file);
			setStatusText(cacheStatus);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Takes the manager's current playlist when none is held, then shows the saved trackIndex
		// or, failing that, the intent's TRACK_INDEX.
		if (playlist == null)
			playlist = Podcast11964_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on each start so a change made in PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		Context context = getApplicationContext();

		//	connect to the audio service
		if (!audioServiceConnected && !audioBindRequested)
		{
			audioBindRequested = true;

			// The audio service is only bound here, with player type 2; startService is called for
			// it only when playback begins, in startAudioService.
			Intent intent = new Intent(ACTION_START, null, context, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		//	connect to the cache service
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			Intent intent = new Intent(CACHE_ACTION_START, null, context, AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// With a live binding the connection callback will not run again, so the cache files
			// are selected here instead.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11964_cache.dat");
		}

		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(BCAST_STATE_CHANGED);
			filter.addAction(BCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BCAST_POSITION_CHANGED);
			filter.addAction(BCAST_TRACK_CHANGED);
			filter.addAction(BCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(DOWNLOADER_BCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(CACHE_BCAST_DOWNLOADED);
			filter.addAction(CACHE_BCAST_STATUS_CHANGE);
			filter.addAction(CACHE_BCAST_ALREADY_IN_CACHE);
			filter.addAction(CACHE_BCAST_DELETED);
			filter.addAction(CACHE_BCAST_CANCELLED);
			filter.addAction(CACHE_BCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);

		}

		//	set up seek bar
		setupSeekBar();
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(totalTimeText);
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(currentTimeText);
	}

	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status text; every other status shows its label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text such as buffering, byte progress or error messages, in place of a status
	 * label.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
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

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache state is saved before the service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		//	unbind from the service
		if (audioServiceConnected)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		//	unbind from the cache service
		if (cacheServiceBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;

		}

		// Dropping these makes setStatusText and setupSeekBar look them up again after the next
		// start.
		statusText = null;
		seekBar = null;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The captured items let updateMenuItems and onPrepareOptionsMenu change visibility
		// without searching the menu again.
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
			// With sharing disabled the share item is removed rather than hidden.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;

		switch (item.getItemId())
		{
			case R.id.preferences:
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;

			// Seeks the service to zero whenever it holds this playlist and clears the saved
			// position of the playlist's current item; the bar is zeroed only when the service is
			// on the shown track.
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setCacheSize(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case R.id.stop:
				if (isPlaylistPlaying())
				{
					final Context context = getApplicationContext();
					final Intent intent = new Intent(ACTION_STOP, null, context, AudioService.class);
					startService(intent);
				}

				return true;


			// Calls the bound cache service directly, or starts it with a download intent for the
			// current file when it is unbound.
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFile(), false);
				else
				{
					Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					intent.putExtra(EXTRA_AUTOPLAY, false);
					startService(intent);
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteCached(getCurrentFile());
				else
				{
					Intent intent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;

			// Jumps to the playlist's current track; a missing playlist or a current index of -1
			// gives an explanatory toast instead.
			case R.id.goto_current_track:
				{
					int messageResId = 0;
					if (playlist == null)
						messageResId = R.string.error_no_playlist;
					else
					{
						int currentTrackIndex = playlist.getCurrentIndex();
						if (currentTrackIndex != -1)
						{
							loadTrack(currentTrackIndex);
							return true;
						}
						else
							messageResId = R.string.no_current_track;
					}

					Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
				}
				return true;

			// The share text is the title followed by album, artist and date in parentheses and
			// then the URI; for example, with album "Show" and no artist or date it reads "Title
			// (Show) " plus the URI. Without a playlist the activity title is shared.
			case R.id.share:
				{
					String name = "";
					String title = getTitle().toString();
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							name = audioItem.title;
							String author = audioItem.album;
							String artist = audioItem.artist;
							String dateString = audioItem.date;

							boolean hasAuthor = (author != null && author.length() > 0);
							boolean hasArtist = (artist != null && artist.length() > 0);
							boolean hasDate = (dateString != null && dateString.length() > 0);

							if (hasAuthor || hasArtist || hasDate)
							{
								name += " (";
								if (hasAuthor)
								{
									name += author;
									if (hasArtist)
									{
										name += ", " + artist;
									}
									if (hasDate)
									{
										// Dates that do not parse are dropped from the share text
										// rather than shown raw.
										final Date date = DateParser.parse(dateString);
										if (date != null)
											name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasArtist)
								{
									name += artist;
									if (hasDate)
									{
										final Date date = DateParser.parse(dateString);
										if (date != null)
											name += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasDate)
								{
									final Date date = DateParser.parse(dateString);
									if (date != null)
										name += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								name += ")";
							}
							// A space always separates the name part from the URI.
							name += " ";
							name += audioItem.uri;
						}

						title = name;
					}

					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
					startActivity(intent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds entries from cache and playback state. Remote uncached files get download, cancel,
	 * stream, pause and stop as their status allows; other items get play, pause and stop. Rewind
	 * and delete follow, and nothing beyond the header is added while the cache service or
	 * playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		String currentFile = getCurrentFile();

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isFileCached(currentFile))
			{
				if (downloadEnabled)
				{
					if (canDownload(currentFile))
					{
						addContextMenuItem(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addContextMenuItem(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(currentFile))
				{
					addContextMenuItem(menu, CTX_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
				boolean showStream = (this.audioCacheService != null);
				if (this.audioCacheService != null)
					cacheStatus = this.audioCacheService.getStatus(currentFile);
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				showStream = (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED);

				if (showStream)
				{
					addContextMenuItem(menu, CTX_MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack())
				{
					if (audioService.isPlaying())
						addContextMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack())
				{
					boolean isPlaying = (audioService.isPlaying() || audioService.isPaused());
					if (isPlaying)
						addContextMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addContextMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addContextMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack())
					{
						if (audioService.isPlaying())
							addContextMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack())
					{
						boolean isPlaying = (audioService.isPlaying() || audioService.isPaused());
						if (isPlaying)
							addContextMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered once the bar is past zero, whether or not the service is on this
			// track.
			if (seekBar != null && seekBar.getProgress() > 0)
				addContextMenuItem(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);

			if (audioCacheService.isFileCached(getCurrentFile()))
				addContextMenuItem(menu, CTX_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}


	/**
	 * Cases that break fall through to the analytics call at the end; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		PendingIntent playIntent;

		switch (item.getItemId())
		{
			case CTX_MENU_DOWNLOAD_AND_PLAY:

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent from being matched with an
						// earlier one that has an equal intent.
						final int requestCode = RequestCodes.next();
						playIntent = Podcast11964.createPlayIntent(Podcast11964_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

						if (audioCacheService != null)
						{
							// The third argument is true and the play intent is passed along,
							// unlike the plain Download entry; the intent fallback marks autoplay
							// with the same PendingIntent.
							audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, playIntent);
						}
						else
						{
							intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
							startService(intent);
						}
						break;
					}
				}

				return true;

			case CTX_MENU_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					intent.putExtra(EXTRA_AUTOPLAY, false);
					startService(intent);
				}
				return true;

			case CTX_MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				return true;

			// Stream forces STREAM mode regardless of the preference, while Play uses the
			// preferred mode.
			case CTX_MENU_STREAM:
				playEpisode(PlayerType.STREAM);
				break;

			case CTX_MENU_PLAY:
				playEpisode(playerType);
				break;

			case CTX_MENU_PAUSE:
				// pausePlayback repeats the same check, so this entry has no effect when the
				// service is elsewhere.
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;

			case CTX_MENU_STOP:
				if (isPlaylistPlaying())
				{
					final Context context = getApplicationContext();
					intent = new Intent(ACTION_STOP, null, context, AudioService.class);
					startService(intent);
				}

				return true;

			// Behaves like the options menu's rewind: the service seeks to zero and the saved
			// position of the playlist's current item is cleared.
			case CTX_MENU_REWIND:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setCacheSize(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case CTX_MENU_DELETE:

				if (audioCacheService != null)
				{
					audioCacheService.deleteCached(getCurrentFile());
				}
				else
				{
					intent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, getCurrentFile());
					startService(intent);
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Visible only when the service holds this playlist and its current index is set and
		// differs from the shown track.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(visible && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		// Recomputes all three items from scratch each time the menu is prepared; here, unlike
		// updateMenuItems, cancel is also shown while the file is queued.
		if (downloadEnabled)
		{
			if (audioCacheService != null && playlist != null)
			{
				String currentFile = getCurrentFile();

				int remoteCacheState = -1;
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote())
				{
					remoteCacheState = audioCacheService.isFileCached(currentFile) ? 0 : 1;
				}

				if (downloadItem != null)
				{
					downloadItem.setVisible((remoteCacheState == 1 && canDownload(currentFile)));
				}

				if (cancelDownloadItem != null)
				{
					cancelDownloadItem.setVisible((remoteCacheState == 1 && isQueuedOrDownloading(currentFile)));
				}

				if (deleteItem != null)
				{
					deleteItem.setVisible((remoteCacheState == 0 && audioCacheService.isFileCached(getCurrentFile())));
				}
			}
			else
			{
				if (downloadItem != null)
				{
					downloadItem.setVisible(false);
				}

				if (cancelDownloadItem != null)
				{
					cancelDownloadItem.setVisible(false);
				}

				if (deleteItem != null)
				{
					deleteItem.setVisible(false);
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			//	save the new intent
			setIntent(intent);

			//	check that a new playlist has been made available
			Playlist currentPlaylist = Podcast11964_PlaylistManager.getCurrentPlaylist();
			// A missing manager playlist leaves the current one in place; an index of -1 keeps the
			// shown track, while an index of 3 loads the fourth item.
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			//	check if a new track index has been provided, and load it
			int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout that onCreate used.
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


}
