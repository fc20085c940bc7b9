/*
 * Shows one episode of a loaded playlist, chosen by trackIndex, with play and pause buttons, a
 * seek bar, a status line, and download, cancel and delete actions. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop undoes all of that, so
 * every service or receiver reference can be null outside that window. Playback goes out as
 * intents to AudioService carrying the track index, player type 2 and a seek position. The cache
 * service stores each file's status and last position, and showTrack reads them back when it
 * repaints the views.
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

public class Podcast11966_Episode extends AndromoActivity {
	/**
	 * Shared by every instance and never changed here. While it is true, onPrepareOptionsMenu and
	 * the context menu may offer download actions.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared across instances. isParentReachable asks it whether the parent screen for the
	 * "material" style can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set just before bindService so that a second onStart does not bind again before
	 * onServiceConnected arrives. onStop clears it, but only when the connection was actually
	 * made.
	 */
	private boolean audioBindRequested;
	/**
	 * Comes from the binder in audioConnection. It is cleared by onServiceDisconnected and onStop,
	 * so it is null before the first bind and after each stop.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Plays the same role for the cache binding as audioBindRequested does for the audio binding.
	 * onStop clears it only once cacheConnected is true.
	 */
	private boolean cacheBindRequested;
	/**
	 * Set in cacheConnection and cleared on disconnect and in onStop. Download, cancel and delete
	 * use it directly when it is set; otherwise they fall back to sending intents to the service.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Holds the last swatch color from onToolbarSwatchReady. The same value is painted behind the
	 * controls and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Always true in this class. onCreateOptionsMenu keeps the share item as an action button, and
	 * would remove it if this were false.
	 */
	private boolean shareEnabled = true;
	/**
	 * Created with the activity. The DELETED cache broadcast uses it to put the normal status back
	 * after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the starting tint until applyTintColor replaces it. If the theme lookup fails, this
	 * value stays in use.
	 */
	private int tintColor = -536870913;

	/**
	 * Pauses only when the service is on the shown track of this playlist; pauseTrack checks this.
	 */
	class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pauseTrack();
		}
	}

	/**
	 * Plays in playerMode, which onStart reloads from PodcastPreferences each time the activity
	 * becomes visible.
	 */
	class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Looks the view up lazily and caches it. onStop nulls the cached field, so the next call
	 * after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * A value of -1 means "resolve from the theme". It reads the toolbar_theme attribute, and if
	 * that resolves to 0 the field keeps its earlier value. Any other value is stored as given.
	 * Icons are tinted with SRC_IN, which keeps each icon's shape and alpha but replaces its
	 * color. onCreate passes -1, and onToolbarSwatchReady passes the swatch text color.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == -1) {
			int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				tintColor = ThemeUtils.getThemeColor(this, attrResId);
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.tintColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(this.tintColor);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.tintColor);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(this.tintColor);
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(this.tintColor);
		}
	}

	/**
	 * onCreateContextMenu can reach the same id from more than one branch, so an item is added
	 * only if that id is not already present. All items use group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Each tick swaps the current-time text between visible and invisible and then flips
	 * blinkVisible, so the text shows on every second tick. It does nothing until setCurrentTime
	 * or a similar call has looked up currentTimeText.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Holds which visibility the next blink tick applies. It starts false, so the first tick hides
	 * the text.
	 */
	private boolean blinkVisible;
	private Playlist playlist;
	private MenuItem gotoTrackItem;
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
	private boolean cacheConnected;
	private boolean serviceConnected;
	/**
	 * Stays -1 until onCreate resolves this activity's index. showTrack passes it to
	 * ActivityUtils.getAppName.
	 */
	int sourceId = -1;
	/**
	 * Set only by showTrack, and only after getItem returns an item. It is also restored from the
	 * "Track" entry of saved state. With -1, getCurrentFileUrl returns an empty string and no
	 * broadcast matches.
	 */
	private int trackIndex = -1; // current track, if any

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11966_activity_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String shareText;

		switch (item.getItemId()) {
			case R.id.share:
				// Builds "title (artist, album, date) uri" from the parts that are present. For
				// example, artist A with no album or date gives "T (A) uri", and album B with a
				// parseable date gives "T (B, d) uri", where d is the abbreviated date. A date
				// that DateParser cannot parse is left out.
				shareText = "";
				String trackTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist;
						boolean hasAlbum;
						boolean hasDate;
						Date shareDate;

						hasArtist = artist != null && artist.length() > 0;
						hasAlbum = album != null && album.length() > 0;
						hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									shareDate = DateParser.parse(date);
									if (shareDate != null) {
										title += ", " + DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									shareDate = DateParser.parse(date);
									if (shareDate != null) {
										title += ", " + DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								shareDate = DateParser.parse(date);
								if (shareDate != null) {
									title += DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						shareText = title;
					}
					// When a playlist exists but has no item at trackIndex, the window title is
					// replaced by an empty string here.
					trackTitle = shareText;
				}

				// Wraps the text in the listening_to string resource and hands it to any app that
				// accepts ACTION_SEND with plain text.
				shareText = getString(R.string.listening_to, trackTitle);
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			// Sends STOP only when the bound service is playing this same playlist, so a different
			// playlist that is playing is not stopped.
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Seeks the service to 0 and clears the stored position of the playlist's current
			// item, which need not be the shown track. The seek bar is reset only when the service
			// is on the shown track.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setCacheSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Jumps to the playlist's current index. If the playlist has no current track, or
			// there is no playlist, a toast explains why.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					}
					shareText = getString(R.string.no_current_track);
				} else {
					shareText = getString(R.string.error_no_playlist);
				}
				Toast.makeText(this, shareText, Toast.LENGTH_LONG).show();
				return true;
			// Uses the bound cache service when it is available. Otherwise it starts the service
			// with a DOWNLOAD intent that has autoplay switched off.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancelling works only through the bound service, so it does nothing while the
			// service is unbound.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			// Same bound-or-intent fallback as download, but with the DELETE action.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFileUrl());
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean showItem = false;
			if (playlist != null && audioService != null) {
				boolean isRelatedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isRelatedPlaylist && currentTrack != -1 && currentTrack != trackIndex) {
					showItem = true;
				}
			}
			gotoTrackItem.setVisible(showItem);
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11966_activity_title);

		ViewStub layoutControls = (ViewStub) findViewById(R.id.music_controls);
		if (layoutControls != null) {
			layoutControls.setLayoutResource(R.layout.episode_controls);
			// -1 means the inflated layout keeps the id it declares, rather than having it
			// replaced by an id from the stub.
			layoutControls.setInflatedId(-1);
			View layoutResult = layoutControls.inflate();
			if (layoutResult == null) {
				layoutControls.setVisibility(View.GONE);
			}
		}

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

		// Resolved only once. A value already set is kept.
		if (sourceId == -1) {
			sourceId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast11966");
		}

		// Restores the shown track from the "Track" key that onSaveInstanceState writes. onStart
		// later shows it once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11966_PlaylistManager.getLoadedPlaylist();
				showTrack(newTrackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme tint at start-up. A toolbar swatch arriving later overrides it.
		applyTintColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist loadedPlaylist = Podcast11966_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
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
		// Saves trackIndex, which may be -1, under "Track". onCreate reads it back.
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent;

		if (playlist == null) {
			playlist = Podcast11966_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			int newTrackIndex;

			// A track already chosen, from saved state or an earlier start, wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
				showTrack(newTrackIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					newTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}

		}

		// Reloaded on every start, so a change made on the preferences screen applies on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START intent and player type 2. onServiceConnected in audioConnection fills
		// audioService and reconciles playlists.
		if (!serviceConnected && !audioBindRequested) {
			audioBindRequested = true;
			intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// When it is already connected, the two cache files are loaded again, the same pair that
		// cacheConnection loads.
		if (!cacheConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | BIND_AUTO_CREATE);
		} else if (cacheConnected && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11966_cache.dat");
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start and stop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Listens for the file downloader's progress, cancel and error broadcasts.
		// FileDownloaderReceiver ignores any for a file other than the shown one.
		if (fileDownloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}

		// Listens for cache results about a file: downloaded, already cached, deleted, cancelled,
		// error, and status changes.
		if (audioCacheReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			downloadFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, downloadFilter);
			}
		}

		// The audio service is usually not bound yet at this point, so this mostly shows the
		// stored position. audioConnection calls it again once the service arrives.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		// Asks the cache service to save before its reference is cleared below. The services are
		// then unbound, the receivers removed, and the cached views dropped so they are found
		// again on the next start.
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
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

		// Nulled so the next setStatusMessage, setStatusState or getSeekBar looks the view up
		// again.
		statusText = null;
		seekBar = null;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
			LinearLayout titleView = (LinearLayout) findViewById(R.id.episode_header);
			if (titleView != null) {
				titleView.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(swatchTextColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote();
			if (!isDownloadable || audioCacheService.isFileCached(getCurrentFileUrl())) {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String currentFilename = getCurrentFileUrl();
				boolean mayStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFilename);
					// Streaming is offered only when the file is in none of these five states. For
					// example, a QUEUED or NONE file gets the stream item, and a DOWNLOADING one
					// does not.
					mayStream = cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
							cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING &&
							cacheStatus != CacheItem.CacheStatus.PAUSED;
				}
				if (mayStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isFileCached(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case 14: {
				playTrack(PlayerType.STREAM);
				break;
			}
			case 15: {
				playTrack(playerMode);
				break;
			}
			// Builds a PendingIntent that plays this track, using a fresh request code so it does
			// not match and replace an earlier PendingIntent of the same shape. It is handed to
			// the cache service with autoplay on. Without a playlist or item, the case returns
			// true having done nothing.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast11966.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithOptions(getCurrentFileUrl(), false, true, playIntent);
						} else {
							intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			case 12:
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 16:
				if (isPlayingCurrentTrack()) {
					pauseTrack();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Same reset as the options-menu rewind: seek to 0, clear the current item's stored
			// position, and zero the bar only when the service is on the shown track.
			case 18: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setCacheSize(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFileUrl());
				} else {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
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
	 * Brings the buttons, blinking and status line into line with the bound service. If the
	 * service is not on this track, play is shown and blinking stops. For Playing and Stopped, any
	 * known cache status is shown in place of the plain state. Preparing shows "buffering" only
	 * for a remote file that is not cached.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusState(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the audio service. Each branch checks that the event concerns the
	 * shown track before it changes any view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int intentPlayerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				// The state is applied only for player type 2, when the playlist's current index
				// is the shown track and the broadcast item matches the playlist's current item.
				// Anything else resets the display to its stopped look.
				if (intentPlayerType == 2 &&
						(playlist != null && currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex &&
								currentItem.isSameAs(playlist.getCurrentItem()))) {
					AudioService.PlaybackState playbackState;

					// The STATE extra must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws for any other string.
					playbackState = AudioService.PlaybackState.valueOf(state);

					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
						updateGotoTrackItem();
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusState(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					return;
				}
				resetProgress();
				updatePlayPauseButtons(false);
				startBlinking();
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Only the shown file's position moves the bar. The same value is stored in the
				// cache service, so restoreProgress and updateSeekBar can show it later.
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(filename, seekPosition);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// not used
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, but only while the service plays this
				// playlist and the index has actually changed.
				int intentTrackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				if (intentTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(intentTrackIndex);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// Error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the downloader's broadcasts. Each branch ignores files that are not the shown one,
	 * and an empty name never matches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					long bytesSoFar = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
					// With a known total, it shows "x of y" and the progress bar. A total of 0
					// means the size is unknown, so only the bytes received so far are shown.
					if (totalBytes > 0) {
						String progressText = TimeFormatter.formatByteProgress(context, bytesSoFar, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressText);

						// ProgressBar takes int values, so both long byte counts go through
						// toProgressUnits first. The bar hides itself once progress reaches the total.
						int intBytesSoFar = TimeFormatter.toProgressUnits(bytesSoFar);
						int intTotalBytes = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(intTotalBytes);
							downloadProgress.setProgress(intBytesSoFar);
							// For example, 5 of 10 units keeps the bar visible, and 10 of 10 hides
							// it.
							if (intBytesSoFar < intTotalBytes) {
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						String downloadingText = TimeFormatter.formatByteCount(context, bytesSoFar, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(downloadingText);
					}
					// Progress can change which download actions apply, so the menu is refreshed
					// on every update.
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					setStatusState(CacheItem.CacheStatus.CANCELLED);
					// A cancelled download leaves nothing to track, so the bar is hidden along
					// with the status change.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					// A non-empty error text is shown inside the error_message resource. Without
					// one, the generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts. File events count only for the shown file. A LOADED event
	 * counts only for the two cache files that the connection loads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast11966_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					// Records DOWNLOADED in the cache together with the player position when the
					// service is on this track; storeItemState decides which.
					setStatusState(CacheItem.CacheStatus.DOWNLOADED);
					storeItemState(filename, CacheItem.CacheStatus.DOWNLOADED);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					// Shows "deleted" for 4500 ms, then puts back the real status. The order is
					// playing, then paused, then whatever the cache service reports. The menu is
					// refreshed after that delay as well.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								} else if (audioCacheService != null) {
									setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast11966_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					setStatusState(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
					String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant, or
						// valueOf throws.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						setStatusState(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks up and caches the current-time view. Blinking depends on this field, so it cannot
	 * start until the view has been found here.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * STOPPED and READY clear the line rather than showing a label. Every other status shows its
	 * own label from getLabel.
	 */
	private void setStatusState(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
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
	 * Uses the seek bar's progress as the position to resume from, and 0 when the bar cannot be
	 * found.
	 */
	private int getSavedSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Changes the item only when its visibility actually differs. It then invalidates the menu so
	 * that onPrepareOptionsMenu recomputes it.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (wasVisible != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the bound service holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index, not the service's index, with the shown track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getStatus(filename));
		}
	}

	/**
	 * True whenever the service is on the shown track of this playlist, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	private boolean isDownloading(String filename) {
		return audioCacheService != null && audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Without the cache service this is always false. Otherwise any status outside these four
	 * allows a download, such as NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Without the cache service this is false. Otherwise it is true only while the file waits in
	 * the queue or is being fetched.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);

		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * The empty-name check means that with no shown item, where getCurrentFileUrl returns "", no
	 * broadcast counts as the current file.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl());
	}

	/**
	 * Returns the shown item's uri. It returns "" when there is no playlist or getItem yields no
	 * item, for example when trackIndex is -1.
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
	 * Moves the bar to the position stored in the cache. A stored value of 0 or less leaves the
	 * bar untouched.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getCacheIndex(filename);
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			}
		}
	}

	// Stores the status of the file in the cache, together with the player position when one is known
	private void storeItemState(String filename, CacheItem.CacheStatus status) {
		if (filename != null && audioCacheService != null && playlist != null) {
			int seekPosition;
			// The live position is read only when the service is on this track. Otherwise -1 marks
			// "no position".
			if (isPlayingCurrentTrack()) {
				seekPosition = audioService.getPosition();
			} else {
				seekPosition = -1;
			}
			// A position of -1 means the service is not on this track, so only the status is stored.
			if (seekPosition != -1) {
				audioCacheService.setItemState(filename, seekPosition, status);
			} else {
				audioCacheService.setStatus(filename, status);
			}
		}
	}

	/**
	 * The null check covers calls that happen before the field has been initialized.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Pauses only when the service is on the shown track. It marks the cache entry PAUSED before
	 * sending the PAUSE intent, so the cache status is set even before the service reacts.
	 */
	private void pauseTrack() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent;
			intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Works out the same rules as onPrepareOptionsMenu, but changes an item only when its
	 * visibility differs. It invalidates the menu at most once, so repeated broadcasts do not
	 * rebuild it needlessly. Cancel is shown while the file is downloading.
	 */
	private void updateMenuItems() {
		boolean shouldUpdateMenu = false;

		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isFileCached(currentFile);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean shouldShow = isDownloadable && canDownload(currentFile);
				if (wasVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					shouldUpdateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = isDownloadable && isDownloading(currentFile);
				if (wasVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					shouldUpdateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean shouldShow = item != null && item.isRemote() && audioCacheService.isFileCached(getCurrentFileUrl());
				if (wasVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					shouldUpdateMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldUpdateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldUpdateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldUpdateMenu = true;
			}
		}

		if (shouldUpdateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * As field initializers, these exist before onCreate attaches them to the buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * STREAM until onStart loads the saved default play mode.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Set in onCreate. onStart and onStop use it to register and unregister the receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Starting the service keeps it alive past the binding. It binds only if not yet connected;
	 * when already connected, no connection callback will come, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Returns early without a playlist or with an invalid index. Local files and assets play
	 * directly. For a remote item that is not a live stream, a cached file plays, STREAM mode
	 * streams it, and otherwise a download starts with play set to true. Every play request sends
	 * the seek bar position as SEEK_TO.
	 */
	private void playTrack(PlayerType playerType) {
		AudioItem item;
		Intent intent;
		int seekPosition;

		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Gives the service this playlist before the PLAY intent, so that TRACK_INDEX is read
		// against the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			// Resumes from where the bar stands and also stores that position in the cache.
			seekPosition = getSavedSeekPosition();
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setCacheSize(item.uri, seekPosition);
			}

			setStatusState(CacheItem.CacheStatus.PLAYING);

			startAudioService(intent);

		} else if (!item.isLiveStream() && item.isRemote()) {
			if (audioCacheService != null) {
				if (audioCacheService.isFileCached(item.uri)) {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					seekPosition = getSavedSeekPosition();
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
					audioCacheService.setCacheSize(item.uri, seekPosition);

					CacheItem.CacheStatus newStatus;
					newStatus = CacheItem.CacheStatus.PLAYING;
					// A cached file is normally labelled PLAYING. It is labelled STREAMING when
					// the service is already on this file and streaming it.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						if (audioService.isStreaming()) {
							newStatus = CacheItem.CacheStatus.STREAMING;
						}
					}
					setStatusState(newStatus);

					startAudioService(intent);

				} else if (playerType == PlayerType.STREAM) {
					intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					seekPosition = getSavedSeekPosition();
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
					audioCacheService.setCacheSize(item.uri, seekPosition);

					CacheItem.CacheStatus newStatus;
					newStatus = CacheItem.CacheStatus.STREAMING;
					// The reverse of the cached case: streaming by default, or PLAYING when the
					// service is already on this file from a local copy.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						if (audioService.isPlayingLocalFile()) {
							newStatus = CacheItem.CacheStatus.PLAYING;
						}
					}
					setStatusState(newStatus);

					startAudioService(intent);

				} else {
					// Downloads with play set to true, after storing the current bar position. A
					// toast explains a missing storage volume or a download that fails to start.
					if (canDownload(item.uri)) {
						String url;
						boolean play;

						url = item.uri;
						play = true;
						if (url != null && url.length() > 0) {
							if (StorageUtils.isStorageAvailable()) {
								audioCacheService.setCacheSize(item.uri, getSavedSeekPosition());
								if (!audioCacheService.startDownload(url, play)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else {
				// Remote items cannot play, stream or download without the cache service, so the
				// user gets a toast instead.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reconciles playlists when the audio service connects. If the service holds the same
	 * non-empty playlist, the service's instance is adopted so both share one current index. A
	 * different playlist is replaced only while it is not preparing, playing or paused. An empty
	 * one is always replaced. With no playlist of its own, the activity adopts the service's list
	 * when its player type is 2 and it names this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// If the reference yields null, the method returns with serviceConnected still false.
			// The next onStart then skips binding, because audioBindRequested is still set.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
								servicePlaylist.state != AudioService.PlaybackState.Playing &&
								servicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// When the service is paused on this same item, blinking is stopped.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (playlistItem.isSameAs(serviceItem)) {
							stopBlinking();
						}
					}
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityName = getClass().getName();
					if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Switches to the shared cache file and preloads this screen's own file. It then shows the
	 * track's cache status and refreshes the menu. The stored position is restored only when the
	 * service is not on this track, because the service's live position is more current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheConnected = true;

			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11966_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						boolean serviceOnTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						if (!serviceOnTrack) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Runs about once per second while the service plays, by re-posting itself on the seek bar. A
	 * pause or stop ends the chain. A position of 0 or less shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
				if (isCurrentTrack) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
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
	 * Always looks the bar up again. When the service is prepared and on this track, it sets the
	 * maximum, position and total from the service and starts the updater if playing. Otherwise it
	 * shows the position stored in the cache. A user drag seeks the service only on this track,
	 * but the position is always stored.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				int duration = audioService.getDuration();
				// Takes its range from the service's duration. showTrack instead uses the item's
				// duration times 1000.
				seekBar.setMax(duration);

				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int cachedProgress = audioCacheService.getCacheIndex(item.uri);
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						setCurrentTime(TimeFormatter.formatTime(cachedProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each call, so it always reads the current fields.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here. Programmatic setProgress calls report fromUser as
					// false and are ignored.
					if (fromUser && audioService != null) {
						boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(getCurrentFileUrl(), progress);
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
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Needs currentTimeText to have been looked up first. It makes the time visible after starting
	 * the blinker.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows exactly one of play or pause. The whole buttons area gets the matching listener, so a
	 * tap anywhere in it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Finds the bar itself if needed, because this can run from a broadcast before updateSeekBar
	 * has set the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * An index with no item is ignored and the previous trackIndex stays. Otherwise it fills the
	 * title, position text, date, description and artist views, then the cache status, seek range
	 * and stored position. It ends by syncing with the service.
	 */
	private void showTrack(int requestedTrackIndex) {
		AudioItem item;
		String track;
		String date;
		String description;
		String artist;
		TextView textView;

		if (playlist == null) {
			return;
		}

		item = playlist.getItem(requestedTrackIndex);
		if (item == null) {
			return;
		}

		trackIndex = requestedTrackIndex;

		track = item.title;
		description = item.description;
		date = "";
		// A parseable date is shown as an abbreviated relative time, such as "2 days ago". An
		// unparseable one is shown exactly as stored.
		if (item.date != null && item.date.length() > 0) {
			Date dateObject = DateParser.parse(item.date);
			final Date now = new Date();
			if (dateObject != null) {
				date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}

		textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(track);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The position is shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y format.
			final String trackText = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(description != null ? description : getString(R.string.no_description));
		}
		TextView heading = (TextView) findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		artist = "";
		if (artist.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		updateCacheStatus(item.uri);
		// The download bar stays only while this file is still downloading.
		if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				// The item's duration is multiplied by 1000 for the bar's maximum: a duration of
				// 300 gives a maximum of 300000.
				seekBar.setMax(item.duration * 1000);
			}
		}

		// The stored position is applied before syncWithService, so a service already on this
		// track can override it with live state.
		restoreProgress(item.uri);
		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, sourceId)).append(")");
	}

	/**
	 * Without the cache service, every file reads as NONE.
	 */
	private CacheItem.CacheStatus getCacheState(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Prefers any status the cache knows. For example, a cached file the service is playing shows
	 * DOWNLOADED rather than PLAYING. The default is used only when the status is NONE or the
	 * service is unbound.
	 */
	private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status;

		status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filename);
		}
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		}

		return defaultStatus;
	}

	/**
	 * Looks up and caches the bar if needed, then hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

}
