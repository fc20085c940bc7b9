/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. In onStart the activity binds to an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop undoes
 * all of it, so the service fields are null outside that span and most methods check them.
 * showTrack is the hub: it records trackIndex, fills the text views, then refreshes status, seek
 * position, menu items and play controls from the services. Playback requests go to the audio
 * service as intents, and the seek position is mirrored into the cache service so it can be
 * restored when the service is not on this track.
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

public class Podcast12072_Episode extends AndromoActivity
{
	/**
	 * Passed to ActivityUtils.getActivityIndex in onCreate to resolve colorIndex.
	 */
	private static final String CLASSNAME = "com.zalnodor.murottalalquran.quranmp3.Podcast12072";
	/**
	 * Stays -1 until onCreate resolves it; showTrack passes it to ActivityUtils.getAppName.
	 */
	int colorIndex = -1;

	// player type passed to and expected from the audio service for podcast episodes
	private static final int PODCAST_PLAYER_TYPE = 2;

	// context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Created in onCreate; its onServiceConnected fills audioService and sets audioBound.
	 * audioBindRequested is set as soon as a bind is issued, so onStart does not bind a second
	 * time while the first is still pending. onStop clears both flags.
	 */
	private ServiceConnection audioConnection;
	private AudioService audioService;
	private boolean audioBound;
	private boolean audioBindRequested;

	/**
	 * Same pattern as the audio fields: cacheBindRequested guards against a second bind before
	 * cacheConnection reports back, and onStop resets all four.
	 */
	private ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Non-null only while registered with broadcastManager. onStart creates and registers each
	 * receiver when it is null, and onStop unregisters it and nulls it so the next onStart
	 * registers it again.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Captured in onCreateOptionsMenu, so they stay null until the menu exists; every updater
	 * checks them before use.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private final static String PARAM_TRACK = "Track";

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	/**
	 * -1 means no episode is shown. Only showTrack assigns it, and only when the playlist has an
	 * item at that index.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	/**
	 * Default mode for play clicks. onStart replaces it with the preference value, and MENU_STREAM
	 * bypasses it by passing STREAM directly.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last toolbar display colour from onToolbarSwatchReady, used as the background of the
	 * controls and the header.
	 */
	private int toolbarColor;

	/**
	 * Lazily looked-up views. onStop drops statusView and seekBar so they are found again after
	 * the activity restarts.
	 */
	private TextView timeCurrentView;
	private TextView statusView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * Flipped on every blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	////////////////////////////////////////////////////////////////////////////////////////////////

	private SeekBar getSeekBar() {
		// Looks the view up only when the cached reference is null, for example after onStop
		// cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private CacheItem.CacheStatus getCacheStatus(String file) {
		// With the cache service unbound every file reports NONE, which callers treat as nothing
		// cached or queued.
		if (audioCacheService != null) {
			return audioCacheService.getStatus(file);
		}
		return CacheItem.CacheStatus.NONE;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus fallback) {
		// Prefers the cache status and uses the fallback only when that status is NONE. For
		// example, a track playing from a downloaded file shows DOWNLOADED, while a file unknown
		// to the cache shows the fallback PLAYING.
		CacheItem.CacheStatus cacheStatus = (audioCacheService != null)
				? audioCacheService.getStatus(file)
				: CacheItem.CacheStatus.NONE;
		if (cacheStatus != CacheItem.CacheStatus.NONE) {
			return cacheStatus;
		}
		return fallback;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private int currentColor = 0xDFFFFFFF;
	/**
	 * One instance of each listener is shared by the buttons and the buttons area, so
	 * updatePlayControls can swap which one the area uses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// -1 means: take the foreground color from the toolbar theme
	private void applyColor(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// If the theme attribute does not resolve, currentColor keeps its previous value,
			// which starts as the initial constant, and that colour is still applied below.
			if (attr != 0) {
				color = ThemeUtils.getThemeColor(this, attr);
				currentColor = color;
			}
		} else {
			currentColor = color;
		}

		// SRC_IN replaces the icon's colour while keeping its shape.
		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(currentColor);
		}

		TextView statusText = (TextView) this.findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(currentColor);
		}

		TextView timeTotalText = (TextView) this.findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(currentColor);
		}

		TextView trackText = (TextView) this.findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(currentColor);
		}

		TextView dateText = (TextView) this.findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(currentColor);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Starts the audio service with the given request and binds to it if not bound yet;
	 * otherwise refreshes the seek bar.
	 */
	private void startAudioService(Intent intent) {
		// The service is started before binding. A started service keeps running after onStop
		// unbinds, so playback outlives the activity.
		startService(intent);
		// A bound service gets the play request from startService alone, and only the seek bar
		// needs refreshing. An unbound one is bound so onServiceConnected can sync the UI.
		if (!audioBound) {
			audioBindRequested = true;
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Skips ids already in the menu, so each entry is added at most once even when several
	 * conditions below ask for it.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int title) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast12072_activity_title);

		// Inflates the episode controls into the stub's slot. An inflated id of -1 (View.NO_ID)
		// leaves the inflated layout with its own id.
		ViewStub contentControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (contentControlsView != null)
		{
			contentControlsView.setLayoutResource(R.layout.episode_controls);
			contentControlsView.setInflatedId(-1);
			View layout = contentControlsView.inflate();
			if (layout == null)
			{
				contentControlsView.setVisibility(View.GONE);
			}
		}

		// Clicks start or pause playback. Registering the views for context menus makes a long
		// press open the menu built in onCreateContextMenu.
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

		audioConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				ServiceBinder serviceBinder = (ServiceBinder)binder;

				// The binder holds a reference to the service. If that reference is empty,
				// audioBound stays false and nothing else is synced.
				audioService = (AudioService) serviceBinder.serviceReference.get();
				if (audioService == null) {
					return;
				}

				audioBound = true;
				refreshSeekBar();

				// Reconciles this activity's playlist with the service's. An empty service gets
				// ours. A matching one replaces ours, so both share the same instance and current
				// index. A different playlist is replaced only when it is not preparing, playing
				// or paused, so a running episode from elsewhere is never interrupted.
				if (playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					} else if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
					} else if (svcPlaylist.state != AudioService.PlaybackState.Preparing &&
							svcPlaylist.state != AudioService.PlaybackState.Playing &&
							svcPlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					}

					// Rebuilds the options menu so the goto item is recomputed against the service
					// that just connected.
					supportInvalidateOptionsMenu();

					// If the service is paused on the displayed track, the current time starts
					// blinking, matching what a Paused state broadcast would do.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				} else {
					// With no playlist of its own, the activity adopts the service's podcast
					// playlist, but only when that playlist records this activity's class, either
					// as an equal name or one containing its activityName. It then shows the
					// service's current track.
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
						String classNameString = getClass().getName();
						if (classNameString.equals(svcPlaylist.activityClassName) || classNameString.contains(svcPlaylist.activityName)) {
							playlist = svcPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			// Called when the service process goes away unexpectedly. It clears the reference so
			// null checks elsewhere take over.
			public void onServiceDisconnected(ComponentName className) {
				audioBound = false;
				audioService = null;
			}
		};

		cacheConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

				// cacheBound is set even if the reference came back empty, which stops onStart
				// from binding again until onStop resets it.
				cacheBound = true;

				if (audioCacheService != null) {
					// Points the cache service at one cache file and preloads a second, the same
					// pair onStart uses when the service is already bound.
					audioCacheService.switchFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast12072_cache.dat");

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							updateStatus(item.uri);

							// A position saved in the cache is restored only when the audio
							// service is not on this exact track; otherwise the live position from
							// refreshSeekBar stays in place.
							boolean isOnService = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
							if (!isOnService) {
								restoreProgress(item.uri);
							}
						}

						updateMenuItems();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				audioCacheService = null;
			}
		};

		// Resolved once per instance from CLASSNAME.
		if (colorIndex == -1) {
			colorIndex = ActivityUtils.getActivityIndex(this, CLASSNAME);
		}

		// Only trackIndex is restored here. onStart reloads the playlist and calls showTrack with
		// the saved index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(PARAM_TRACK);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12072_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Loads the content ad into its layout; onDelayedAdLoad repeats the same call.
		View view = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, (LinearLayout) view);

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the foreground colour from the toolbar theme until onToolbarSwatchReady
		// supplies a real one.
		applyColor(-1);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		View view = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, (LinearLayout) view);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);

		// Saves -1 if no episode was shown, and onStart then falls back to the intent extra.
		icicle.putInt(PARAM_TRACK, trackIndex);

	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent is needed so a later onStart reading getIntent sees this intent's
			// TRACK_INDEX rather than the old one.
			setIntent(intent);

			// Keeps the current playlist when the manager has none.
			Playlist latest = Podcast12072_PlaylistManager.getCurrentPlaylist();
			if (latest != null) {
				playlist = latest;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing extra (-1) leaves the displayed track unchanged.
			if (track != -1)
			{
				showTrack(track);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStart()
	{
		super.onStart();

		// The shared playlist from Podcast12072_PlaylistManager is the source unless one was
		// already set by onNewIntent or adopted from the service.
		if (playlist == null) {
			playlist = Podcast12072_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored trackIndex takes precedence over the TRACK_INDEX extra of the launching
			// intent.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with BIND_AUTO_CREATE, and is not started. It is
		// started later through startAudioService when the user asks for playback.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent service = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			service.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. BIND_IMPORTANT raises its priority while
		// this activity is bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent service = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(service);
			bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12072_cache.dat");
		}

		// Listens for playback state, position, track and error broadcasts from the audio service,
		// handled by AudioServiceReceiver.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Listens for download progress, cancel and error broadcasts from the file downloader.
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloadFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			fileDownloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			fileDownloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			fileDownloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloadFilter);
			}
		}

		// Listens for the cache service's download, status, delete, cancel and error broadcasts.
		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		// Syncs the seek bar if the audio service is already bound; otherwise onServiceConnected
		// does it later.
		refreshSeekBar();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onPause()
	{
		super.onPause();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onResume()
	{
		super.onResume();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStop()
	{
		super.onStop();

		// Asks for the cache to be saved while audioCacheService is still held, before the unbind
		// below clears it.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioBound)
		{
			// Unbinding and resetting both flags lets the next onStart bind afresh.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// The next lookup after a restart re-finds these views through findViewById.
		statusView = null;
		seekBar = null;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so onPrepareOptionsMenu, updateMenuItems and updateGotoItem can change visibility
		// without searching the menu.
		gotoItem = menu.findItem(R.id.goto_current_track);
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

		// Hands the inflated menu to the base activity's overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item appears only when the service plays this playlist and its current track
		// differs from the one shown. For example, service on index 3 and index 1 shown makes it
		// visible; index 3 shown hides it.
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean onService = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(onService && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoItem.setVisible(false);
			}
		}

		// isRemote here means remote and not yet cached. Download needs canDownload, cancel shows
		// for QUEUED or DOWNLOADING, and delete shows for remote files already in the cache.
		// Unlike updateMenuItems, this cancel check also covers QUEUED.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null && item.isRemote() && !audioCacheService.isFileCached(file));

			if (downloadItem != null) {
				downloadItem.setVisible(isRemote && canDownload(file));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(file));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Jumps to the playlist's current index. A toast explains why when there is no
				// current track or no playlist.
				int currentTrackIndex = -1;
				String msg = null;

				if (playlist != null)
				{
					currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
					}
					else
					{
						msg = getString(R.string.no_current_track);
					}
				}
				else
				{
					msg = getString(R.string.error_no_playlist);
				}

				if (msg != null)
				{
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}

				return true;
			}

			case R.id.rewind:
			{
				// Rewind acts on the track the service is playing, which may not be the displayed
				// one. It resets that item's saved position to 0, and moves the seek bar only if
				// the displayed track is the one playing.
				if (isPlayerOnPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null) audioCacheService.setCacheSize(rewindItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case R.id.stop:
			{
				// Stop goes through a service intent and only when the service holds this
				// playlist.
				if (isPlayerOnPlaylist())
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case R.id.share:
			{
				// Builds "title (artist, album, date) uri", leaving out missing parts. For
				// example, title Ep, artist A, album B and no date give "Ep (A, B) uri". The date
				// is added only if DateParser.parse succeeds. With a playlist but no item, the
				// message stays empty.
				String shareMessage = "";

				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String track = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							track += " (";
						}

						if (hasArtist)
						{
							track += artist;
							if (hasAlbum)
							{
								track += ", " + album;
							}
							if (hasDate)
							{
								Date theDate = DateParser.parse(date);
								if (theDate != null)
								{
									track += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum)
						{
							track += album;
							if (hasDate)
							{
								Date theDate = DateParser.parse(date);
								if (theDate != null)
								{
									track += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasDate)
						{
							Date theDate = DateParser.parse(date);
							if (theDate != null)
							{
								track += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						if (hasArtist || hasAlbum || hasDate)
						{
							track += ")";
						}

						track += " ";
						track += audioItem.uri;

						shareMessage = track;
					}
				}
				else
				{
					// Without a playlist the activity title is shared instead.
					shareMessage = activityTitle;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The message is wrapped in the listening_to string before being handed to
				// whatever app handles text/plain.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
				startActivity(intent);
				return true;
			}

			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			case R.id.download:
			{
				// Uses the bound cache service directly, or starts it with a DOWNLOAD intent
				// carrying the same file and AUTOPLAY false when it is not bound.
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			}

			case R.id.cancel_download:
			{
				// Cancel is dropped silently when the cache service is not bound, since there is
				// no intent fallback here.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;
			}

			case R.id.delete:
			{
				// Deletion prefers the bound service and otherwise sends a DELETE intent for the
				// current file.
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFile());

				}
				else
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				return true;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case MENU_PLAY:
			{
				// Plays in the preferred mode loaded in onStart.
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				return true;
			}

			case MENU_DOWNLOAD:
			{
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFile(), false);
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case MENU_DOWNLOAD_AND_PLAY:
			{
				// Builds a pending intent from RequestCodes.next() and passes it with the
				// download; with the service unbound it travels as the AUTOPLAY_INTENT extra with
				// AUTOPLAY true. Nothing happens without a playlist or an item at trackIndex.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast12072.buildPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if (audioCacheService != null)
						{
							audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, autoplayIntent);
						}
						else
						{
							intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						getActivityTitleForAnalytics();
						return true;
					}
				}

				return true;
			}

			case MENU_CANCEL_DOWNLOAD:
			{
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;
			}

			case MENU_DELETE:
			{
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFile());

				}
				else
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				return true;
			}

			case MENU_STREAM:
			{
				// Forces streaming regardless of the preferred mode.
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}

			case MENU_PAUSE:
			{
				// Pause is ignored unless the service is on this playlist and on the displayed
				// track.
				if (isPlayingCurrent()) {
					pausePlayback();
				}
				return true;
			}

			case MENU_STOP:
			{
				if (isPlayerOnPlaylist())
				{
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case MENU_REWIND:
			{
				if (isPlayerOnPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null) audioCacheService.setCacheSize(rewindItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private void startPlayback(PlayerType playerTypeOverride) {
		// Both guards must pass before the service is touched, so an invalid trackIndex never
		// replaces the service's playlist.
		if (playlist == null) return;
		if (!playlist.isValidIndex(trackIndex)) return;

		// The playlist is handed over and the service marked active before any PLAY intent, so the
		// TRACK_INDEX extra refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PODCAST_PLAYER_TYPE;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Local files and assets play at once from the seek bar position, which is also saved to
		// the cache so the position survives.
		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
			int seekTo = getSeekPosition();
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setCacheSize(item.uri, seekTo);
			}
			showStatus(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}

		// Live streams and items that are neither local nor remote are not started from this
		// screen.
		if (item.isLiveStream() || !item.isRemote()) {
			return;
		}

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached remote file plays from the cache. The status shows STREAMING only if the
		// service is already streaming this same file; otherwise it shows PLAYING.
		if (audioCacheService.isFileCached(item.uri)) {
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
			int seekTo = getSeekPosition();
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
			audioCacheService.setCacheSize(item.uri, seekTo);
			CacheItem.CacheStatus state = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
			showStatus(state);
			startAudioService(intent);
			return;
		}

		// Streaming mode plays the remote uri. The status reads PLAYING if the service is playing
		// this file locally, otherwise STREAMING.
		if (playerTypeOverride == PlayerType.STREAM) {
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
			int seekTo = getSeekPosition();
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
			audioCacheService.setCacheSize(item.uri, seekTo);
			CacheItem.CacheStatus state = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
			showStatus(state);
			startAudioService(intent);
		} else {
			// Download mode needs canDownload, a non-empty uri and available storage, each failing
			// case with its own toast or silent return. The seek position is stored first so the
			// download's playback can resume there. If the file is already queued or downloading,
			// nothing happens.
			if (canDownload(item.uri)) {
				String uri = item.uri;
				if (uri == null || uri.length() <= 0) return;

				if (!StorageUtils.isStorageAvailable()) {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					return;
				}

				int seekTo = getSeekPosition();
				audioCacheService.setCacheSize(item.uri, seekTo);
				boolean started = audioCacheService.startDownload(uri, true);
				if (!started) {
					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, so a status broadcast or
	 * resolveStatus call sees the new state.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * False when the cache service is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. States such as NONE, STREAMING, PAUSED, CANCELLED and ERROR allow a download.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Narrower than isQueuedOrDownloading: QUEUED returns false here.
	 */
	private boolean isDownloading(String file) {
		if (audioCacheService == null) return false;
		return audioCacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index, not the service's currentIndex as
	 * isPlayingCurrent does.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isPlayerOnPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only when the service holds this playlist and its currentIndex equals the displayed
	 * trackIndex.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && isPlayerOnPlaylist() && audioService.currentIndex == trackIndex;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

		if (contextMenu == null) {
			return;
		}

		// The header is set even when the guard below returns with no entries.
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) return;

		AudioItem item = playlist.getItem(trackIndex);
		// Local items and cached remote files get play, pause and stop entries. Remote files not
		// yet cached get download, cancel and stream entries instead.
		if (item == null || !item.isRemote() || audioCacheService.isFileCached(getCurrentFile())) {
			if (audioService == null) {
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Play shows unless this track is actively playing. Pause shows only while it
				// plays, and stop while it plays or is paused.
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		} else {
			// Download entries appear only with downloads enabled and the file not already queued,
			// downloading, downloaded or playing.
			if (downloadEnabled && canDownload(getCurrentFile())) {
				addMenuItem(contextMenu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(contextMenu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			// Stream is offered unless the file is already streaming, downloading, downloaded,
			// playing or paused.
			CacheItem.CacheStatus status = getCacheStatus(getCurrentFile());
			boolean canPlay = status != CacheItem.CacheStatus.STREAMING &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING &&
								status != CacheItem.CacheStatus.PAUSED;

			if (canPlay) {
				addMenuItem(contextMenu, MENU_STREAM, R.string.audio_context_menu_stream);
			}

			if (isPlayingCurrent() && audioService.isPlaying()) {
				addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only when the seek bar has moved past 0. The seekBar field is null
		// after onStop until it is refreshed.
		if (seekBar != null) {
			int position = seekBar.getProgress();
			if (position > 0) {
				addMenuItem(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
		}

		// Delete appears for any cached file, in either branch above.
		if (audioCacheService.isFileCached(getCurrentFile())) {
			addMenuItem(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private void syncWithService() {
		// Pulls the state from the bound service and applies it the same way the STATE_CHANGED
		// handler does. Any track other than the service's current one is shown as not playing.
		if (audioService != null) {
			if (!isPlayingCurrent()) {
				updatePlayControls(false);
				stopBlink();
				return;
			}
			updatePlayControls(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshSeekBar();
				stopBlink();
				String file = getCurrentFile();
				CacheItem.CacheStatus status = resolveStatus(file, CacheItem.CacheStatus.PLAYING);
				showStatus(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
				showStatus(status);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				String file = getCurrentFile();
				CacheItem.CacheStatus status = resolveStatus(file, CacheItem.CacheStatus.STOPPED);
				showStatus(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar from the service position while this track is playing or paused, then
	 * re-posts itself every 1000 ms only while playing. A pause therefore gets one final update
	 * and stops the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean onCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
				if (onCurrent) {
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void refreshSeekBar() {
		// Always re-finds the view rather than trusting the cached field, which onStop clears.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean onPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean onCurrent = (onPlaylist && audioService.currentIndex == trackIndex);

			// With a prepared service on this track, the bar's maximum is the service duration and
			// its progress the live position. For example, position 65000 of 300000 places the
			// thumb at about 22%.
			if (audioService.isPrepared() && onCurrent) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int serviceDuration = audioService.getDuration();
				setTotalTime(serviceDuration > 0 ? TimeFormatter.formatTime(serviceDuration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Restore saved position from cache for tracks not on service
				AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				// Otherwise the saved position from the cache's getCacheIndex is shown, or 0 when
				// nothing is saved.
				if (audioCacheService != null && currentItem != null) {
					int cachedPos = audioCacheService.getCacheIndex(currentItem.uri);
					if (cachedPos > 0) {
						seekBar.setProgress(cachedPos);
						setCurrentTime(TimeFormatter.formatTime(cachedPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on this track. The position is always
			// stored in the cache, so a later startPlayback reads it back through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean onCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
						if (onCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(getCurrentFile(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing this exact track.
			updatePlayControls(audioService.isPlaying() && onCurrent);
		}
	}

	/**
	 * Swaps play and pause visibility and the buttons area's click listener together. With
	 * isPlaying true, the pause icon shows and tapping the area pauses.
	 */
	private void updatePlayControls(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) this.findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	private void setStatusText(String status) {
		if (statusView == null) {
			statusView = (TextView) this.findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(status);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void showStatus(CacheItem.CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView) this.findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns "" without a playlist or item. isCurrentFile rejects empty strings, so broadcasts
	 * with an empty file never match.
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

	private boolean isCurrentFile(String file) {
		return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile())));
	}

	private void updateStatus(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			showStatus(status);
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

	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int cachePosition = audioCacheService.getCacheIndex(file);
			if (cachePosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(cachePosition);
					setCurrentTime(TimeFormatter.formatTime(cachePosition));
				}
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only if at least
	 * one item actually changed, so frequent callers such as the progress receiver avoid redundant
	 * redraws.
	 */
	private void updateMenuItems() {
		boolean redrawMenu = false;
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null && item.isRemote() && !audioCacheService.isFileCached(file));

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean visible = (isRemote && canDownload(file));
				if (isVisible != visible) {
					downloadItem.setVisible(visible);
					redrawMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel here uses isDownloading, so a merely queued file does not show it through
				// this path.
				boolean visible = (isRemote && isDownloading(file));
				if (isVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					redrawMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean visible = (item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFile()));
				if (isVisible != visible) {
					deleteItem.setVisible(visible);
					redrawMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				redrawMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				redrawMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				redrawMenu = true;
			}
		}

		if (redrawMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateGotoItem() {
		if (gotoItem != null) {
			boolean isVisible = gotoItem.isVisible();
			// Visible when a track is shown, the service holds this playlist, and the playlist's
			// current index differs from the displayed one.
			boolean visible = (audioService != null && trackIndex != -1 &&
				isPlayerOnPlaylist() && !isCurrentTrack());
			if (isVisible != visible) {
				gotoItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * An index without an item is ignored, leaving trackIndex and the views unchanged.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String track = item.title;
				String description = item.description;
				String datetext = "";
				// Parsed dates become a relative span measured in minutes against now. A date that
				// fails to parse is shown as its raw text.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						datetext = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						datetext = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(track);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Positions are shown one-based. For example, trackIndex 2 in a 10-item
					// playlist passes 3 and 10 to x_of_y.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (datetext != null && datetext.length() > 0) {
					if (dateView != null) {
						dateView.setText(datetext);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}

				// artist section; hidden while the artist text is empty
				{
					String artist = "";
					TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
					View artistLine = findViewById(R.id.artist_line);
					TextView artistView = (TextView) findViewById(R.id.artist_text);
					if (artist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) { artistView.setText(artist); artistView.setVisibility(View.VISIBLE); }
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
				}

				updateStatus(item.uri);
				// The download bar stays visible only while the cache reports DOWNLOADING for this
				// file.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The seek bar maximum is item.duration times 1000. For example, 90 gives 90000.
				// Items with duration 0 keep the previous maximum.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The saved position is restored first. syncWithService runs afterwards, so the
				// live position wins when the service is on this track.
				restoreProgress(item.uri);

				updateGotoItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();

				StringBuilder sb = new StringBuilder();
				sb = sb.append("Podcast");
				sb = sb.append(" (").append(ActivityUtils.getAppName(this, colorIndex)).append(")");
			}
		}
	}

	class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	// Toggles the current time view on each tick to make it blink
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows the view if blinkVisible is set and hides it otherwise, then flips the
		// flag.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Started when the service is paused on this track, from onServiceConnected, syncWithService
	 * or a Paused broadcast.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Forces the view visible after stopping, so the blink never leaves it hidden. Nothing
		// happens while timeCurrentView has not been looked up yet.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// The state applies only to podcast playback of the item the playlist marks as
				// current, and only when that is the displayed track. Any other state change
				// resets the seek bar and shows play controls.
				if (playerType == PODCAST_PLAYER_TYPE &&
						playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws IllegalArgumentException if the STATE extra
					// names no constant.
					AudioService.PlaybackState theState = AudioService.PlaybackState.valueOf(state);
					updatePlayControls(theState == AudioService.PlaybackState.Playing);
					if (theState == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopBlink();
						String file = getCurrentFile();
						CacheItem.CacheStatus status = resolveStatus(file, CacheItem.CacheStatus.PLAYING);
						showStatus(status);
					} else if (theState == AudioService.PlaybackState.Paused) {
						startBlink();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
						showStatus(status);
					} else if (theState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String file = getCurrentFile();
						CacheItem.CacheStatus status = resolveStatus(file, CacheItem.CacheStatus.STOPPED);
						showStatus(status);
					} else if (theState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(audioItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updatePlayControls(false);
					stopBlink();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				// Position updates for other files are ignored. For this file the position is
				// shown and also stored in the cache.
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
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				// Only a change away from the displayed track, within this playlist, triggers a
				// redraw.
				if (index != trackIndex && isPlayerOnPlaylist()) {
					showTrack(index);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Refreshes the menu only when one of the two cache files this screen uses has loaded.
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12072_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The file is now cached, so the download bar is hidden, the menu updated and
				// DOWNLOADED shown.
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheItem.CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 marks that the audio service is not on this track. In that case only
						// the status is stored, with no position.
						int downloadPos = isPlayingCurrent() ? audioService.getPosition() : -1;
						if (downloadPos != -1) {
							audioCacheService.setItemState(uri, downloadPos, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					// Shows a deleted message and a toast, then after 4500 ms replaces the message
					// with the playing or paused state, or with the cache status, and refreshes
					// the menu.
					setStatusText(context.getString(R.string.status_deleted));
					// restore the regular status text after 4.5 seconds
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									showStatus(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast12072_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// A non-empty message from the service replaces the generic ERROR label.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						showStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra, not FROM_URI as the other cache
				// actions do. valueOf throws IllegalArgumentException for an unknown status name.
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if (status != null) {
						CacheItem.CacheStatus theStatus = CacheItem.CacheStatus.valueOf(status);
						showStatus(theStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					long size = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);

					// With a known total size, the text shows bytes of total and the bar uses
					// values from TimeFormatter.toProgressUnits. The bar hides itself once
					// progress reaches the total.
					if (size > 0) {
						setStatusText(TimeFormatter.formatByteProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize)));

						int p = TimeFormatter.toProgressUnits(progress);
						int s = TimeFormatter.toProgressUnits(size);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(s);
							downloadProgress.setProgress(p);
							downloadProgress.setVisibility((p < s) ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressString = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(progressString);
					}

					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// A cancelled download clears the bar and shows CANCELLED.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					showStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// Errors show the service's message when there is one, otherwise the ERROR label,
				// and hide the progress bar.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						showStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12072_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities the base activity may treat as parents of this screen.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	/**
	 * Static and always true here. When false, download entries stay hidden in both menus.
	 */
	private static boolean downloadEnabled = true;
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

	@Override
	protected void onToolbarSwatchReady(int displayColor, int foregroundColor) {
		// -1 means no display colour; only the foreground colour is then applied, and applyColor
		// falls back to the theme if that is also -1.
		if (displayColor != -1) {
			toolbarColor = displayColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(foregroundColor);
	}
}
