/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download or delete it. onStart binds the audio playback service and the audio cache service and
 * registers three local broadcast receivers; onStop saves the cache and undoes all of it. The two
 * service connections and the receivers push state back into the seek bar, the play/pause buttons,
 * the status text and the menu items. The episode on screen is trackIndex within playlist. Both
 * come from the playlist manager, the launching intent's TRACK_INDEX extra, saved state or the
 * service's own playlist, and player type 2 marks playback started from this episode screen.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast11970_Episode extends AndromoActivity {

	/**
	 * Shared by every instance. When false, onPrepareOptionsMenu hides Download, Cancel and
	 * Delete, and the context menu leaves out its two download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance and used only by isParentReachable, with the "material" key, to
	 * decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * True from a successful onServiceConnected until onServiceDisconnected or onStop.
	 * startAndBindService and onStart read it so the audio service is not bound twice.
	 */
	private boolean serviceConnected;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Set on connect even when the binder yields no service instance, so a bind is not repeated
	 * for that connection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set just before the cache service is bound and cleared only in onStop. Together with
	 * cacheServiceBound it keeps a second onStart from binding again while the first bind is still
	 * in flight.
	 */
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Changed only when onToolbarSwatchReady receives a colour other than -1, and then painted
	 * onto the controls and the episode header.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * May be swapped for the service's own Playlist object when isSamePlaylist matches, so the
	 * screen and the service then read the same current index.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityUtils, and showTrack passes it to
	 * ActivityUtils.getAppName.
	 */
	int themeId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. It is only changed by
	 * showTrack, which rejects indexes with no item, and it is saved under "Track" in
	 * onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;

	/**
	 * Replaced with the preference default on every onStart. The Play button and the context-menu
	 * Play entry use it, while Stream always forces STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Used to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cached in onCreateOptionsMenu and null until the menu exists, so every method that changes
	 * their visibility checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Views are looked up lazily with findViewById when first needed. onStop clears statusText and
	 * seekBar so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// default tint until the toolbar theme is known
	private int tintColor = -536870913;
	/**
	 * Set before each bind of the audio service so onStart does not bind it a second time. It is
	 * reset only in onStop, and only when the service was connected.
	 */
	private boolean serviceBindPending;

	/**
	 * Receives the audio service. On connect it reconciles this screen's playlist with the
	 * service's and brings the seek bar, the buttons and the menu up to date.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries a reference to the service. If that reference is empty, the
			// connection is ignored and serviceConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;

			serviceConnected = true;
			refreshSeekBar();

			// Reconciles playlists. An empty service takes ours. An equal playlist is replaced by
			// the service's instance. A different playlist is replaced only when it is not
			// preparing, playing or paused, so playback started elsewhere is not cut off.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's object makes playlist.getCurrentIndex follow the
					// track the service is on.
					playlist = servicePlaylist;
				} else {
					if (servicePlaylist.state != PlaybackState.Preparing &&
							servicePlaylist.state != PlaybackState.Playing &&
							servicePlaylist.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The go-to-current-track item depends on audioService, which has just become
				// available, so the options menu is rebuilt.
				supportInvalidateOptionsMenu();
				// Blinking of the current time stops only when the service is paused on the shown
				// track and its current item is the same item as the playlist's.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					boolean stopBlinking = false;
					if (audioService.state == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
							stopBlinking = true;
					}
					if (stopBlinking)
						stopBlinking();
				}
			}
			else {
				// Without a playlist of our own, adopt the service's episode playlist, but only if
				// it was started from this activity class (matched by class name or activity name).
				// The track it is on is then shown.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String episodeClassName = Podcast11970_Episode.this.getClass().getName();
					// The second test is a substring test, so it also matches when the stored
					// activity name is any part of this class's full name.
					if (episodeClassName.equals(servicePlaylist.activityClassName) || episodeClassName.contains(servicePlaylist.activityName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// serviceBindPending is not reset here, so onStart will not bind again until onStop
			// has run.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Receives the cache service. On connect it loads the cache files and then refreshes the
	 * status, the saved seek position and the download menu items for the shown track.
	 */
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// The same two calls are repeated in onStart when the service is already bound.
				// Either way the cache works from the shared file and then preloads this podcast's
				// own file.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11970_cache.dat");

				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						updateStatusFor(playlistItem.uri);

						// The saved position is restored only when the audio service is not
						// already on this exact track. Otherwise refreshSeekBar shows the live
						// position, and the saved one would overwrite it.
						boolean audioIsForEpisode = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						if (!audioIsForEpisode)
							restoreSeekPosition(playlistItem.uri);
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Hooks read by the base activity: a toolbar is used and the base does not apply its own
	 * window colour.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast11970_activity_title);
		// The controls stub is filled with the episode controls layout. An inflated id of -1
		// (View.NO_ID) leaves the inflated root with the id from its own layout, and the view is
		// hidden if inflation returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}
		// The play button, pause button and button row are looked up once. Each is registered for
		// a context menu so that a long press opens the menu built in onCreateContextMenu.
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
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		if (themeId == -1)
			themeId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11970");
		// The saved track index is kept even when it cannot be shown yet, because onStart shows
		// trackIndex once the playlist has been loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1) {
			Intent startingIntent = getIntent();
			if (startingIntent != null) {
				// TRACK_INDEX defaults to -1, which showTrack ignores because getItem gives no
				// item for it.
				int startWithTrack = startingIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11970_PlaylistManager.getLoadedPlaylist();
				showTrack(startWithTrack);
			}
		}

		LinearLayout mainAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, mainAdLayout);

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch arrives.
		applyToolbarColor(-1);
    }

	/**
	 * Starts the service so it keeps running after the screen unbinds, and then binds only when
	 * not yet connected. When already connected, onServiceConnected will not run again, so the
	 * seek bar is refreshed directly.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			serviceBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else
			refreshSeekBar();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast11970_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * A swatch of -1 means no colour was found, so the backgrounds are left unchanged. The text
	 * colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Sets the tint used for the play and pause icons and for the five text views. When asked to
	 * use the theme and the toolbar theme attribute resolves to 0, the previous tintColor is kept.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) { // -1: take the color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				this.tintColor = textColor;
			}
		}
		else
			this.tintColor = textColor;

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(tintColor);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(tintColor);
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(tintColor);
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared parent checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return Podcast11970_Episode.parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * finish is called before super.onBackPressed, so the screen closes even if the base handling
	 * does something else.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Builds the long-press menu from the current cache and playback state. Item ids 11 to 19 are
	 * handled by onContextItemSelected, and nothing is added while either the cache service or the
	 * playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// cache status-based options
		if (audioCacheService != null && playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			// Only a remote item that is not cached yet gets the download and stream entries.
			// Local, asset and already cached items go to the Play, Pause and Stop branch below.
			boolean isPlayableItem = playlistItem != null && playlistItem.isRemote() && !audioCacheService.isFileCached(getCurrentFile());
			if (isPlayableItem) {
				if (downloadEnabled && this.canDownloadFile(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered for any other status, for example NONE or QUEUED, but not once
				// the file is streaming, downloading, downloaded, playing or paused.
				if (getCacheState(this.getCurrentFile()) != CacheStatus.STREAMING && getCacheState(this.getCurrentFile()) != CacheStatus.DOWNLOADING
						&& getCacheState(this.getCurrentFile()) != CacheStatus.DOWNLOADED && getCacheState(this.getCurrentFile()) != CacheStatus.PLAYING
						&& getCacheState(this.getCurrentFile()) != CacheStatus.PAUSED) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause needs the service to be on this track and playing. Stop also accepts the
				// paused state.
				if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					// Play is offered unless the service is playing this very track. Pause is
					// offered while it plays, and Stop while it is playing or paused.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind depends only on the seek bar being past 0, so a restored position offers it
			// even when nothing is playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered whenever the file is in the cache, whichever branch ran above.
			if (audioCacheService.isFileCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the long-press menu. Cases that break out of the switch, such as Stream, Play and a
	 * completed Download & Play, reach the final return true. Unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PendingIntent autoPlay;
		Intent downloadIntent;
		switch (item.getItemId()) {
		case 11: // Download & Play
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					// The pending intent lets play start when the download ends. Without a bound
					// cache service, the same request is sent as a DOWNLOAD intent through
					// startService, with AUTOPLAY true and the pending intent as extras.
					int requestCode = RequestCodes.next();
					autoPlay = Podcast11970.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, autoPlay);
					} else {
						Intent startDownload = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startDownload.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
						startDownload.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
						startDownload.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlay);
						startService(startDownload);
					}
					break;
				}
			}
			return true;
		case 12: // Download
			// Plain download without autoplay. It goes through the bound service if there is one,
			// otherwise through a started DOWNLOAD intent.
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case 13: // Cancel Download
			// Cancelling needs the bound cache service. Without it the selection is consumed and
			// nothing happens.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 14: // Stream
			// Stream forces STREAM mode. Play uses the preferred mode, which may start a download
			// instead for an uncached remote item.
			playWithMode(PlayerType.STREAM);
			break;
		case 15: // Play
			playWithMode(playMode);
			break;
		case 16: // Pause
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
		case 17: // Stop
			// Stop is sent whenever the service holds this playlist, even if it is on a different
			// track.
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case 18: // Rewind
			if (isServicePlayingPlaylist()) {
				// Rewind seeks the service to 0 and clears the saved position of the playlist's
				// current item, which can differ from the shown track. The seek bar is reset only
				// when the shown track is the one playing.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						audioCacheService.setCacheSize(playlistItem.uri, 0);
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case 19: // Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFile());
			} else {
				Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		this.getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Counts QUEUED as well as DOWNLOADING. onPrepareOptionsMenu and the context menu use this for
	 * Cancel, while updateDownloadMenuItems uses isDownloading.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		CacheStatus cacheStatus = audioCacheService.getStatus(filename);
		return (cacheStatus == CacheStatus.QUEUED ||
				cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * True only for DOWNLOADING, and false when the cache service is not bound.
	 */
	private boolean isDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		CacheStatus cacheStatus = audioCacheService.getStatus(filename);
		return cacheStatus == CacheStatus.DOWNLOADING;
	}

	/**
	 * Adds the item only when no item with that id exists yet, so each id appears in the menu at
	 * most once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemIndex, int titleResourceId) {
		boolean itemFound = null != menu.findItem(itemIndex);
		if (!itemFound)
			menu.add(0, itemIndex, 0, titleResourceId);
	}

	/**
	 * Inflates the options menu and caches the four items whose visibility changes later. When
	 * sharing is on the Share item is always shown as an action, and otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
		} else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track shows only when the service holds this playlist and the playlist's
		// current index is set and differs from the shown one. For example, showing index 2 while
		// the playlist's current index is 5 makes it visible.
		if (goToCurrentTrackItem != null) {
			if (playlist == null || audioService == null)
				goToCurrentTrackItem.setVisible(false);
			else {
				boolean isPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean visible = isPlayingOurPlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
				goToCurrentTrackItem.setVisible(visible);
			}
		}

		// Without downloads enabled, a bound cache service or a playlist, all three download items
		// are hidden.
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			String filename = getCurrentFile();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			// As in the context menu, playable here means remote and not cached yet. Download and
			// Cancel need it, and Delete needs the opposite: a remote item that is cached.
			boolean isPlayableItem = playlistItem != null && playlistItem.isRemote() && !audioCacheService.isFileCached(filename);
			if (downloadItem != null)
				downloadItem.setVisible(isPlayableItem && this.canDownloadFile(filename));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isPlayableItem && isQueuedOrDownloading(filename));
			if (deleteItem != null)
				deleteItem.setVisible(playlistItem != null && playlistItem.isRemote() && audioCacheService.isFileCached(getCurrentFile()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * False while the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false when the cache
	 * service is not bound. Any other status, for example NONE, CANCELLED or ERROR, allows a new
	 * download.
	 */
	private boolean canDownloadFile(String filename) {
		if (audioCacheService == null)
			return false;
		CacheStatus cacheStatus = audioCacheService.getStatus(filename);
		if (cacheStatus == CacheStatus.QUEUED ||
				cacheStatus == CacheStatus.DOWNLOADING ||
				cacheStatus == CacheStatus.DOWNLOADED ||
				cacheStatus == CacheStatus.PLAYING)
			return false;
		else
			return true;
	}

	/**
	 * Handles the options menu. Download, Cancel, Delete, Rewind and Stop behave like the matching
	 * context-menu entries, and unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		String toastMessage;
		switch (item.getItemId()) {
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFile(), false);
			} else {
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFile());
			} else {
				intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.rewind:
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null)
						audioCacheService.setCacheSize(playlistItem.uri, 0);
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			if (isServicePlayingPlaylist()) {
				Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case R.id.share:
			// The share text is built as the title, then the non-empty parts of artist, album and
			// date in parentheses, then the URI. For example, title "Ep", album "B", no artist and
			// no date give "Ep (B) " followed by the URI.
			String shareLink = "";
			String title = this.getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					shareLink = audioItem.uri;
					title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String time = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasTime = time != null && time.length() > 0;
					if ((hasArtist || hasAlbum) || hasTime) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum)
								title += ", " + album;
							if (hasTime) {
								// A date that DateParser cannot parse is left out, so title "Ep"
								// with artist "A" and an unparsable date gives "Ep (A)".
								Date itemTime = DateParser.parse(time);
								if (itemTime != null)
									title += ", " + DateUtils.formatDateTime(this, itemTime.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasAlbum) {
							title += album;
							if (hasTime) {
								Date itemTime = DateParser.parse(time);
								if (itemTime != null)
									title += ", " + DateUtils.formatDateTime(this, itemTime.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (hasTime) {
							Date itemTime = DateParser.parse(time);
							if (itemTime != null)
								title += DateUtils.formatDateTime(this, itemTime.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						title += ")";
					}
					shareLink = title + " " + shareLink;
				}
				// With a playlist, the composed text replaces title and is placed into the
				// listening_to string. Without a playlist, the activity title is shared instead.
				title = shareLink;
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(intent);
			return true;
		case R.id.goto_current_track:
			int currentTrack = -1;
			toastMessage = null;
			// A toast explains why there is nothing to jump to: either no playlist, or a current
			// index of -1.
			if (playlist == null)
				toastMessage = this.getString(R.string.error_no_playlist);
			else {
				currentTrack = playlist.getCurrentIndex();
				if (currentTrack == -1)
					toastMessage = this.getString(R.string.no_current_track);
			}
			if (toastMessage != null) {
				Toast.makeText(Podcast11970_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
				return true;
			}
			showTrack(currentTrack);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The Play button and the button row use this while playback is stopped or paused, and start
	 * play in the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}  

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * The Pause button, and the button row while playing, use this to pause playback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}  

	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The shown index is saved so that onCreate can restore it and onStart can show it again
		// after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * setIntent makes later getIntent calls in onStart read the new extras. A newly loaded
	 * playlist replaces the old one, and a TRACK_INDEX of -1 leaves the current track on screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist intentPlaylist = Podcast11970_PlaylistManager.getLoadedPlaylist();
			if (intentPlaylist != null)
				playlist = intentPlaylist;
			int startWithTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (startWithTrack != -1)
				showTrack(startWithTrack);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the playlist and shows the track, reads the play mode, then binds both services and
	 * registers the receivers. The service connections complete later and refresh the views again
	 * when they arrive.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null)
			playlist = Podcast11970_PlaylistManager.getLoadedPlaylist();
		if (playlist != null) {
			int startWithTrack;
			// A track already chosen, whether restored, from onCreate or from a previous start,
			// wins over the launching intent's TRACK_INDEX.
			if (trackIndex != -1)
				startWithTrack = trackIndex;
			else {
				Intent startingIntent = getIntent();
				startWithTrack = startingIntent != null ? startingIntent.getIntExtra("TRACK_INDEX", -1) : -1;
			}
			if (startWithTrack != -1)
				showTrack(startWithTrack);
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, not started, with the START action and player type
		// 2. Viewing an episode therefore does not start a playback service by itself.
		if (!serviceConnected && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, with BIND_IMPORTANT. When it is already
		// bound, the cache files are reloaded directly because onServiceConnected will not run
		// again.
		if (!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11970_cache.dat");
		}

		// Each receiver is created and registered only when missing. onStop unregisters it and
		// sets the field back to null, so every start registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Shows whatever is known so far. A saved or live position may not be available until the
		// services connect.
		refreshSeekBar();
	}    

	@Override
	public void onStop() {
		super.onStop();
		// Asks the cache service to save while audioCacheService still holds the bound instance,
		// before it is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding resets the pending flags, so the next onStart binds afresh.
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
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

		// Forces a fresh lookup of these views on the next use. A null seekBar also stops
		// progressUpdater from rescheduling itself.
		statusText = null;
		seekBar = null;
	}

    /**
     * Loads the content ad again once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

		LinearLayout mainAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, mainAdLayout);
    }

	/**
	 * Looks up the current-time view on first use. If the layout has no such view, the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
			currentTimeText.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
			totalTimeText.setText(timeText);
	}

	/**
	 * Returns the cached seek bar, looking it up first if needed. It may be null when the layout
	 * has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Looks the seek bar up anew and fills it from one of two sources: the live service position
	 * when the service is prepared on this track, or the saved cache position otherwise. It then
	 * attaches the drag listener and sets the play/pause buttons.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean isCurrentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentIndex == trackIndex;
				if (audioService.isPrepared() && isCurrentItem) {
					// Max and progress come from the same service, so they share its time units.
					// formatTime turns the progress into the current-time text.
					seekBar.setMax (audioService.getDuration());
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration <= 0)
						setTotalTimeText("0:00");
					else
						setTotalTimeText(TimeFormatter.formatTime(duration));
					if (audioService.isPlaying()) {
						// Starts the once-per-second progress updater only while the service is
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// When the service is not on this track, the saved position from the cache, if
					// positive, is shown. For example, a saved 30000 moves the bar to 30000 and
					// shows formatTime(30000).
					AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
					if (audioCacheService != null && item != null) {
						int cacheIndex = audioCacheService.getCacheIndex(item.uri);
						if (cacheIndex > 0) {
							seekBar.setProgress (cacheIndex);
							setCurrentTimeText(TimeFormatter.formatTime(cacheIndex));
						}
						else {
							seekBar.setProgress (0);
							setCurrentTimeText("0:00");
						}
					}
					else
						seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							public void onStartTrackingTouch(SeekBar s) {}       
							public void onStopTrackingTouch(SeekBar s) {}       
							public void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
								// Only user drags are handled. The service seeks only when it is
								// on this track, but the dragged position is always saved to the
								// cache, so the next Play starts from it.
								if (fromTouch && audioService != null) {
									boolean isCurrentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
											audioService.currentIndex == trackIndex;
									if (isCurrentItem)
										audioService.seekTo(progress);
									setCurrentTimeText(TimeFormatter.formatTime(progress));
									if (audioCacheService != null)
										audioCacheService.setCacheSize(getCurrentFile(), progress);
								}
							}
						});

				updatePlayPauseButtons(audioService.isPlaying() && isCurrentItem);
			}
		}
	}

	/**
	 * Brings the buttons, blinking and status in line with the service's current state for the
	 * shown track. When the service is on another track, the buttons show Play and blinking stops.
	 */
	private void syncWithService() {
		if (this.audioService == null)
			return;

		// When the service is not on this track, the controls are left idle.
		if (!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState currentPlaybackState = this.audioService.getState();
		CacheStatus status = null;
		if (currentPlaybackState == PlaybackState.Playing) {
			refreshSeekBar();
			startBlinking();
			// A status from the cache, for example DOWNLOADED, wins over the plain state. PLAYING
			// is used only when the cache reports NONE.
			status = getCacheStatusOr(getCurrentFile(), CacheStatus.PLAYING);
		}
		else if (currentPlaybackState == PlaybackState.Paused) {
			stopBlinking();
			status = CacheStatus.PAUSED;
		}
		else if (currentPlaybackState == PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			status = getCacheStatusOr(getCurrentFile(), CacheStatus.STOPPED);
		}
		else if (currentPlaybackState == PlaybackState.Preparing) {
			// While preparing, the status reads buffering only for a remote item that is not
			// cached. Otherwise the status text is left as it is.
			startBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(this.trackIndex);
				if (item != null && item.isRemote() &&
						(audioCacheService == null || !audioCacheService.isFileCached(item.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}

		if (status != null)
			setStatusText(status);
	}

	/**
	 * Fills every view for one episode and then re-syncs the seek bar, menus and playback state.
	 * An index with no item, such as -1 or one past the end, leaves the screen and trackIndex
	 * unchanged.
	 */
	private void showTrack(int showTrackIndex) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(showTrackIndex);
		if (item == null)
			return;
		trackIndex = showTrackIndex;
		String title = item.title;
		String description = item.description;
		String dateText = "";
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			// A parsed date is shown relative to now with minute resolution, such as "3 days ago".
			// An unparsable date is shown as the raw string.
			if (date != null)
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateText = item.date;
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown 1-based: index 0 in a playlist of 12 gives the numbers 1 and 12.
			String trackInfo = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackInfo);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null)
			trackText.setVisibility(View.GONE);

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateText == null || dateText.length() <= 0) {
			if (dateTextView != null)
				dateTextView.setVisibility(View.GONE);
		} else {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText((description == null) ? getString(R.string.no_description) : description);

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
	        if (artistHeading != null)
	            artistHeading.setVisibility(View.GONE);
	        if (artistLine != null)
	            artistLine.setVisibility(View.GONE);
	        if (artistText != null)
	            artistText.setVisibility(View.GONE);
		}

		updateStatusFor(item.uri);
		// The download progress bar is hidden unless this item is downloading right now. A running
		// download shows it again on its next progress broadcast.
		if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		// item.duration is formatted as the total time, and the seek bar maximum becomes it times
		// 1000, so 90 gives a maximum of 90000. A duration of 0 or less leaves both as they were.
		if (item.duration > 0) {
			this.setTotalTimeText(TimeFormatter.formatDuration(item.duration));
			if (this.getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The saved position is applied first. syncWithService runs after it and can replace it
		// with the live state.
		this.restoreSeekPosition(item.uri);
		updateGotoTrackItem();
		updateDownloadMenuItems();
		syncWithService();

        this.getActivityTitleForAnalytics();

		new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, this.themeId)).append(")");
	}

	/**
	 * Returns the URI of the shown item, or "" when there is no playlist or item. isCurrentFile
	 * and the receivers reject empty names, so "" never matches a broadcast.
	 */
	private String getCurrentFile() {
		String currentFile = "";
		if (playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null) {
				currentFile = playlistItem.uri;
			}
		}
		return currentFile;
	}

	/**
	 * Does nothing until the cache service is bound. onServiceConnected calls it again once it is.
	 */
	private void updateStatusFor(String filename) {
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(filename));
	}

	/**
	 * The cache index is the saved playback position for that URI. Only a positive value is
	 * applied, so a saved 0 leaves the seek bar where it is.
	 */
	private void restoreSeekPosition(String filename) {
		if (audioCacheService != null) {
			int cacheIndex = audioCacheService.getCacheIndex(filename);
			if (cacheIndex > 0 && getSeekBar() != null) {
				seekBar.setProgress(cacheIndex);
				setCurrentTimeText(TimeFormatter.formatTime(cacheIndex));
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays. A run while paused updates the bar
	 * once and stops, and a null seekBar or service stops it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// The bar is moved only when the service is on the shown track. The loop keeps
				// running while another track plays, but leaves this bar alone.
				if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& audioService.currentIndex == trackIndex) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Moves the seek bar and the current-time text back to the start without touching the saved
	 * cache position.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Decision order: local files and assets always play; live streams do nothing; remote
	 * items need the cache service. A cached remote item plays, STREAM mode streams, and any other
	 * mode starts a download if the file can be downloaded.
	 */
	private void playWithMode(PlayerType mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Our playlist is handed to the service before playing, replacing whatever it held, and
		// tagged with player type 2.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			// The seek bar position travels as SEEK_TO and is also saved as the cache position, so
			// play resumes where the bar stands.
			int seekTo = getSeekProgress();
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
			if (audioCacheService != null)
				audioCacheService.setCacheSize(item.uri, seekTo);
			setStatusText(CacheStatus.PLAYING);
			startAndBindService(intent);
			return;
		}
		if (item.isLiveStream()) {
			return;
		}
		if (item.isRemote()) {
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioCacheService.isFileCached(item.uri)) {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
				audioCacheService.setCacheSize(item.uri, seekTo);
				CacheStatus status = CacheStatus.PLAYING;
				// The label is STREAMING rather than PLAYING when the service is already streaming
				// this same file.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
					status = CacheStatus.STREAMING;
				setStatusText(status);
				startAndBindService(intent);
				return;
			}
			if (mode == PlayerType.STREAM) {
				Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
				audioCacheService.setCacheSize(item.uri, seekTo);
				CacheStatus status = CacheStatus.STREAMING;
				// Conversely, STREAM mode shows PLAYING when the service is already playing this
				// file from a local copy.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
					status = CacheStatus.PLAYING;
				setStatusText(status);
				startAndBindService(intent);
				return;
			}
			// In the remaining modes, an uncached remote item is downloaded rather than played.
			// The position is saved first, and a toast reports a failed start or missing storage.
			if (canDownloadFile(item.uri)) {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					if (StorageUtils.isStorageAvailable()) {
						audioCacheService.setCacheSize(item.uri, getSeekProgress());
						if (!audioCacheService.startDownload(filename, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
			return;
		}
	}

	private void stopBlinking() {
		if (blinkController != null)
			blinkController.stop();
	}

	/**
	 * Flipped on each timer tick, so the current time alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Does nothing until currentTimeText has been looked up. The text is forced visible when
	 * blinking starts.
	 */
	private void startBlinking() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of Play and Pause is visible, and a tap on the button row does the action of the
	 * visible one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Acts only when the service is on the shown track. The cache status is set to PAUSED before
	 * the PAUSE intent is sent, so the label changes without waiting for the service.
	 */
	private void pausePlayback() {
		boolean pausePlaybackAllowed = audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentIndex == trackIndex;
		if (!pausePlaybackAllowed)
			return;

		if (audioCacheService != null)
			audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
		Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(serviceIntent);
	}

	/**
	 * Returns 0 when there is no seek bar, so play then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * STOPPED and READY clear the text. Every other status shows its label.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Follows the audio service's broadcasts: state changes for the shown track, position updates
	 * for the shown file, track changes within this playlist, and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean setStatus = false;
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// A state change counts only for player type 2 while the playlist's current index
				// is the shown track and the broadcast's item matches the playlist's current item.
				if (playerType == 2 &&
						playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					PlaybackState playbackState = PlaybackState.valueOf(newState);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);

					CacheStatus status = null;
					if (playbackState == PlaybackState.Playing) {
						refreshSeekBar();
						startBlinking();
						String currentFile = getCurrentFile();
						CacheStatus defaultStatus = CacheStatus.PLAYING;

						status = getCacheStatusOr(currentFile, defaultStatus);
						setStatus = true;
					}
					else if (playbackState == PlaybackState.Paused) {
						stopBlinking();
						status = CacheStatus.PAUSED;
						setStatus = true;
					}
					else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						String currentFile = getCurrentFile();
						CacheStatus defaultStatus = CacheStatus.STOPPED;
						status = getCacheStatusOr(currentFile, defaultStatus);
						setStatus = true;
					}
					else if (playbackState == PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() &&
									(audioCacheService == null || !audioCacheService.isFileCached(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}

					if (setStatus)
						setStatusText(status);
					PlaybackState playBackState = PlaybackState.valueOf(newState);
					// The go-to-current-track item is refreshed only on Playing.
					if (playBackState == PlaybackState.Playing)
						updateGotoTrackItem();
				} else {
					// Any other state change, such as the service playing another screen's audio
					// or another track, returns the controls to idle and starts the blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress (position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					// Each position broadcast is also saved to the cache, so returning to the
					// episode later restores the last position.
					if (audioCacheService != null)
						audioCacheService.setCacheSize(file, position);
				}
				return;
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				// Follows the service to its new track while it holds this playlist. showTrack
				// ignores -1 and indexes out of range.
				if (newTrackIndex != trackIndex && isServicePlayingPlaylist())
					showTrack(newTrackIndex);
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
					setStatusText(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * NONE when the cache service is not bound, so callers comparing against specific statuses see
	 * no match.
	 */
	private CacheStatus getCacheState(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		}
		return CacheStatus.NONE;
	}

	/**
	 * Example: with the cache reporting DOWNLOADED the result is DOWNLOADED, and with NONE or no
	 * bound service the result is defaultStatus.
	 */
	private CacheStatus getCacheStatusOr(String filename, CacheStatus defaultStatus) {
		CacheStatus status = audioCacheService != null ?
				audioCacheService.getStatus(filename) :
				CacheStatus.NONE;
		return status != CacheStatus.NONE ?
				status :
				defaultStatus;
	}

	/**
	 * Follows the cache service's broadcasts. Each branch acts only when the broadcast names the
	 * shown file, or, for LOADED, one of the two cache files used here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null && (
						filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11970_cache.dat"))) {
					updateDownloadMenuItems();
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menus are refreshed and the status is stored in the cache.
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// Unless the service is on this track, the position is -1, so only the status is stored.
						int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if (position != -1)
							audioCacheService.setItemState(filename, position, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
					}
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms. It is then replaced by PLAYING or
					// PAUSED from the service, or else by the file's cache status.
					if (handler != null)
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheStatus.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheStatus.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
								} else {
									if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateDownloadMenuItems();
							}
						}
						, 4500);
					Toast.makeText(Podcast11970_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					// A non-empty error message from the broadcast is shown with the error_message
					// string. Otherwise the generic ERROR label is shown.
					boolean displayErrorMessage = false;
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						displayErrorMessage = true;
					if (displayErrorMessage)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheStatus.ERROR);
					updateDownloadMenuItems();
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (null != file && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if (statusText != null) {
						// The extra holds the name of a CacheStatus constant, which valueOf turns
						// back into the enum.
						CacheStatus status = CacheStatus.valueOf(statusText);
						setStatusText(status);
						updateDownloadMenuItems();
					}
				}
				return;
			}
		}
	}

	/**
	 * Follows the file downloader's broadcasts for the shown file: progress, cancel and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the progress bar runs
					// until progress reaches max, when it hides. With a total of 0, only the bytes
					// received so far are shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (null != filename && filename.length() > 0 && filename.equals(getCurrentFile())) {
					boolean displayErrorMessage = false;
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						displayErrorMessage = true;
					if (displayErrorMessage)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheStatus.ERROR);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
				return;
			}
		}
	}

	/**
	 * Re-applies the download item rules from onPrepareOptionsMenu but only changes items whose
	 * visibility differs, and it invalidates the menu only then, so repeated progress broadcasts
	 * cause no rebuild.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidate = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		} else {
			String filename = getCurrentFile();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			boolean isPlayableItem = playlistItem != null && playlistItem.isRemote() && !audioCacheService.isFileCached(filename);
			if (downloadItem != null) {
				boolean downloadVisible = isPlayableItem && this.canDownloadFile(filename);
				if (downloadItem.isVisible() != downloadVisible) {
					downloadItem.setVisible(downloadVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Unlike onPrepareOptionsMenu, Cancel here follows isDownloading, so a QUEUED file
				// does not make it visible.
				boolean cancelDownloadVisible = isPlayableItem && isDownloading(filename);
				if (cancelDownloadItem.isVisible() != cancelDownloadVisible) {
					cancelDownloadItem.setVisible(cancelDownloadVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisible = playlistItem != null && playlistItem.isRemote() && audioCacheService.isFileCached(getCurrentFile());
				if (deleteItem.isVisible() != deleteVisible) {
					deleteItem.setVisible(deleteVisible);
					invalidate = true;
				}
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Uses the playlist's own current index and does not need the service.
	 */
	private boolean isCurrentTrackActive() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(this.getCurrentFile()));
	}

	/**
	 * True only when the service holds this playlist and its currentIndex is the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	/**
	 * Shows go-to-current-track when the service holds this playlist, a track is shown, and the
	 * playlist's current index is a different one. The menu is rebuilt only on a change.
	 */
	private void updateGotoTrackItem() {
		if (goToCurrentTrackItem == null)
			return;
		boolean hasPlaylist = isServicePlayingPlaylist();
		boolean visible = audioService != null && trackIndex != -1 && hasPlaylist && !isCurrentTrackActive();
		if (goToCurrentTrackItem.isVisible() != visible) {
			goToCurrentTrackItem.setVisible(visible);
			supportInvalidateOptionsMenu();
		}
	}
}
