/*
 * Shows one episode of a podcast playlist (title, date, description, elapsed and total time, cache
 * status) and drives its playback and downloads through two bound services. onStart picks up the
 * playlist and track, binds the audio service and the audio cache service, and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. Commands go out as direct service calls or as intents. Results come back as
 * broadcasts, which the receivers compare with getCurrentFileUrl before touching the UI. The
 * playlist and trackIndex fields select the episode that every helper works on.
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

/**
 * The annotated overrides further down (analytics title and type, parent lookup, toolbar, layout
 * and swatch hooks) are AndromoActivity's hooks. The rest of the class is playback and cache
 * plumbing for the episode that trackIndex selects.
 */
public class Podcast12069_Episode
		extends AndromoActivity
{
	/**
	 * Attached to the pause button, and to the buttons container while playing. pausePlayback does
	 * nothing unless the audio service is on this episode of this playlist, so a stray click on
	 * another track's screen has no effect.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Starts the episode in playMode. playMode is STREAM until onStart replaces it with the value
	 * from PodcastPreferences.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Handles the audio cache service's broadcasts. Apart from LOADED, which names a cache file,
	 * every branch reads the episode URI from the intent. It acts only if that URI is non-empty
	 * and equals getCurrentFileUrl, so events about other episodes leave this screen unchanged.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
				/* ============================================================
				 * ACTION_LOADED
				 * ============================================================
				 */
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files that this screen switches to and preloads (in
				// audioCacheServiceConnection and onStart) cause a refresh. LOADED events for any
				// other file name are ignored.
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				
				if (filename != null) {
					if ((filename.equals("audio_cache.dat")) ||
							(filename.equals("Podcast12069_cache.dat")))
					{
						//Update menu, status
						updateMenuItems();
					}
				}
			}
	
				/* ============================================================
				 * ACTION_DOWNLOADING
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A DOWNLOADING event for this episode only refreshes the menu, because the
				// download and cancel entries depend on the status the cache service now reports.
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						//Update menu, status
						updateMenuItems();
					}
				}
			}

				/* ============================================================
				 * ACTION_DOWNLOADED
				 * ============================================================
				 */
			else if (("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
					("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu swaps download for delete, the label shows DOWNLOADED, and the status
				// is written back to the cache service.
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateMenuItems();

						setStatusText(CacheStatus.DOWNLOADED);
						
						//Save the status, with the playback position if known
						if ((audioCacheService != null) && (playlist != null)) {
							// A position of -1 means the service is not on this track, and then only
							// the status is stored.
							int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

							// When the service is on this track, setItemState records the status
							// and the current playback position in one call. Otherwise only the
							// status is written and any stored position is left as it was.
							if (position != -1) {
								audioCacheService.setItemState(fromUri, position, CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
	
				/* ============================================================
				 * ACTION_DELETED
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The deleted notice is shown first. A runnable posted for 4500 ms later
						// replaces it with the real state: PLAYING or PAUSED when the audio
						// service is bound and in that state, otherwise whatever status the cache
						// service holds for the current URL.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									// The service fields are read when the runnable fires, not
									// when it was posted. A service bound or unbound during the
									// 4.5 second wait is therefore seen, and the current URL may
									// by then belong to a different track.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else {
											if (audioCacheService != null) {
												CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
												setStatusText(status);
											}
										}
									} else {
										if (audioCacheService != null) {
											CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
											setStatusText(status);
										}
									}

									//Update menu and status text
									updateMenuItems();
								}
							}, 4500L);
						}

						// A long toast confirms the deletion in addition to the temporary status
						// text.
						Toast.makeText(Podcast12069_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}

				/* ============================================================
				 * ACTION_CANCELLED
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A cancelled download shows the CANCELLED label and refreshes the menu,
						// so download is offered again once canDownload allows it.
						setStatusText(CacheStatus.CANCELLED);
						//Update menu
						updateMenuItems();
					}
				}
			}

				/* ============================================================
				 * ACTION_ERROR
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// A non-empty error message from the broadcast is shown inside the
						// error_message template. A missing or empty one falls back to the generic
						// ERROR label.
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}

						//Update menu
						updateMenuItems();
					}
				}
			}

				/* ============================================================
				 * ACTION_STATUS_CHANGE
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the episode URI under the FILE extra rather than FROM_URI,
				// and the new status as the name of a CacheStatus constant.
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFileUrl())) {
						String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
						
						if (status != null) {
							// Enum.valueOf needs the exact constant name, for example
							// "DOWNLOADING". A name matching no constant makes it throw
							// IllegalArgumentException.
							CacheStatus cacheStatusValue = CacheStatus.valueOf(status);
							setStatusText(cacheStatusValue);

							//Update menu
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles the audio service's broadcasts about playback state, position, track changes and
	 * errors, mapping each onto the buttons, seek bar and status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
				/* ============================================================
				 * Handle ACTION_STATE_CHANGED
				 * ============================================================
				 */
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				// Player type 2 is the value startPlayback and onStart send to the service. A
				// state event from any other player type ends in the else branch below, which
				// resets this screen's controls.
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				
				// The event is treated as this episode's only when all four hold: player type 2, a
				// playlist is loaded, the playlist's current index equals trackIndex, and the
				// broadcast item isSameAs the playlist's current item. Example: if the service
				// moved to track 5 while this page shows track 4, the else branch shows play and
				// clears progress.
				if ((playerType == 2) &&
						(playlist != null) &&
						(currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						(currentItem.isSameAs(playlist.getCurrentItem())))
				{
					// The pause button appears only for Playing. Paused, Stopped and Preparing all
					// show the play button.
					setPlayPauseVisibility(PlaybackState.valueOf(playbackState) == PlaybackState.Playing);
					
					CacheStatus status = null;
					
					// Playing restarts seek bar updates and stops the blink. Paused makes the
					// elapsed time blink. Stopped zeroes progress. Preparing shows the buffering
					// notice only for a remote file with no cached copy.
					if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();

						// resolveStatus keeps a stored cache status such as DOWNLOADED in the
						// label. It falls back to PLAYING only when the cache service reports NONE
						// or is unbound.
						status = resolveStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
					} else if (PlaybackState.valueOf(playbackState) == PlaybackState.Paused) {
						startBlinking();

						status = CacheStatus.PAUSED;
					} else if (PlaybackState.valueOf(playbackState) == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();

						// Same fallback for Stopped. Since setStatusText shows STOPPED as empty
						// text, a file with no stored status ends with a blank label.
						status = resolveStatus(getCurrentFileUrl(), CacheStatus.STOPPED);
					} else if (PlaybackState.valueOf(playbackState) == PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);

							if (audioItem != null) {
								boolean isCached = false;

								if (audioItem.isRemote()) {
									if (audioCacheService != null) {
										isCached = audioCacheService.isFileCached(audioItem.uri);
									}
								}

								if (audioItem.isRemote() && (! isCached)) {
									// For a remote file that is not cached, buffering text
									// replaces the label. A local, asset or cached file keeps its
									// previous text while preparing.
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Preparing leaves status null, so the buffering message or earlier text is
					// not overwritten here.
					if (status != null) {
						setStatusText(status);
					}

					if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
						// Reaching Playing may mean the playlist moved onto this track, so the
						// go-to-current-track item is re-evaluated only in that state.
						updateGoToTrackItem();
					}
				} else {
					// Any state event not about this episode shows play, zeroes the bar and time,
					// and stops the blink, so a stale position from an earlier track does not
					// remain.
					resetProgress();
					setPlayPauseVisibility(false);
					stopBlinking();
				}
			}
		
				/* ============================================================
				 * Handle ACTION_POSITION_CHANGED
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED names the file by URI. isCurrentFile rejects null, empty or
				// foreign URIs, so positions of other tracks never move this bar.
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				
				if (isCurrentFile(file)) {
					// getSeekBar looks the bar up again if onStop cleared the field. The same
					// position updates both the bar and the elapsed-time label.
					int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					//update cache service cache index
					if (audioCacheService != null) {
						// On every position event the position is also handed to the cache service
						// under this file's URI, while the screen is visible and the cache service
						// is bound.
						audioCacheService.setCacheSize(file, position);
					}
				}
			}

				/* ============================================================
				 * Handle ACTION_NOW_PLAYING_TEXT_CHANGED
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			
				/* ============================================================
				 * Handle ACTION_TRACK_CHANGED
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// The extra defaults to -1 when absent. The local trackIndex shadows the field,
				// which is why the comparison below names Podcast12069_Episode.this.trackIndex
				// explicitly.
				int trackIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				
				// The page follows the service only when the service holds this activity's
				// playlist. Example: the service advancing from index 2 to 3 of this playlist
				// reloads the page with track 3. A change in another playlist is ignored.
				if (trackIndex != Podcast12069_Episode.this.trackIndex && isCurrentPlaylistActive()) {
					loadTrack(trackIndex);
				}
			}

				/* ============================================================
				 * Handle ACTION_ERROR
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// A playback error sets the ERROR label whenever the service is bound. Unlike the
				// other events it is not filtered by file or track.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Handles the file downloader's progress, cancel and error broadcasts for the current episode,
	 * driving the status text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
				/* ============================================================
				 * ACTION_PROGRESS
				 * ============================================================
				 */
			if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0L);

						// With a known total, both the x-of-y text and the bar are updated. With a
						// total of 0 (unknown or absent) only the downloaded byte count is shown
						// and the bar is left as it was.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							//Show progress bar
							int progressKb = TimeFormatter.toProgressUnits(progressBytes);
							// Both byte counts pass through the same TimeFormatter.toProgressUnits
							// conversion, so max and progress remain on one scale for the
							// int-based ProgressBar.
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgressBar == null) {
								downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(totalKb);
								downloadProgressBar.setProgress(progressKb);
								// The bar hides itself once progress reaches the total. For
								// example, converted values of 256 of 512 keep it visible, and 512
								// of 512 sets it to GONE.
								downloadProgressBar.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}

				/* ============================================================
				 * ACTION_CANCELLED
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// After a cancel, the label, bar and menu are all reset, so the download
						// entry can reappear on the next menu refresh.
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}

				/* ============================================================
				 * ACTION_ERROR
				 * ============================================================
				 */
			else if ("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheStatus.ERROR);
						}

						// The bar is hidden after an error as well, so a half-filled bar does not
						// stay on screen beside the error text.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	//Context menu item ids
	private static final int MENU_AUDIO_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Each id is added at most once per menu by addMenuItemIfMissing, and matched in
	 * onContextItemSelected. Their values only need to differ from each other and from other
	 * context menu ids.
	 */
	private static final int MENU_AUDIO_DOWNLOAD = 12;
	private static final int MENU_AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int MENU_AUDIO_STREAM = 14;
	private static final int MENU_AUDIO_PLAY = 15;
	private static final int MENU_AUDIO_PAUSE = 16;
	private static final int MENU_AUDIO_STOP = 17;
	private static final int MENU_AUDIO_REWIND = 18;
	private static final int MENU_AUDIO_DELETE = 19;

	/**
	 * Set when bindService is called and cleared in onStop. Together with audioServiceConnected it
	 * keeps onStart and startAndBindAudioService from binding a second time while a connection is
	 * still pending.
	 */
	private boolean audioBindRequested;
	private boolean audioCacheBindRequested;
	/**
	 * Set by audioCacheServiceConnection on connect and cleared on disconnect or in onStop. onStop
	 * unbinds the cache service only while this is true.
	 */
	private boolean audioCacheBound;
	private boolean audioServiceConnected;
	/**
	 * Flipped on every blinker tick, and decides whether the next tick shows or hides the
	 * elapsed-time text.
	 */
	private boolean blinkOn;
	private boolean shareEnabled = true;
	/**
	 * Index into playlist of the episode on screen. -1 means no track has been loaded. It is saved
	 * under the key "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
	 * and every helper that changes them checks for null first.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem goToCurrentTrackItem;
	/**
	 * Mode used by the play button and the Play context item. Only a remote, uncached file is
	 * affected: STREAM streams it, any other mode downloads it with autoplay.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Position of the Podcast12069 screen in the app's navigation. It is looked up in onCreate
	 * while still -1 and passed to ActivityUtils.getAppName in loadTrack.
	 */
	int navigationIndex = -1;
	private ProgressBar downloadProgressBar;
	/**
	 * Static, so shared by every instance. When false, onCreateContextMenu omits the download
	 * entries and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Taken from the binders in the connection callbacks, and reset to null on disconnect or in
	 * onStop. Almost every method checks them for null, because the screen runs before either
	 * binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private int toolbarColor;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Obtained in onCreate. The three receivers are registered with it in onStart and removed in
	 * onStop, and the fields are nulled so the next onStart registers fresh instances.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Created with the activity on its thread. Used only to post the delayed status restore after
	 * a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	private int tintColor = -536870913;

	/**
	 * Returns the podcast screen's title string. Several callers invoke it without using the
	 * result.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast12069_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Looks the bar up lazily because onStop clears the field. Callers use seekBar directly after
	 * a non-null return.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Reachability of the parent screen is delegated to the shared static ParentChecker with the
	 * key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Return the cached status of the file, or the default status if there is none.
	 */
	private CacheStatus resolveStatus(String file, CacheStatus defaultStatus) {
		// Example: a file the cache service lists as DOWNLOADED returns DOWNLOADED. A file with
		// status NONE, or any file while the service is unbound, returns defaultStatus.
		CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheStatus.NONE;

		if (status != CacheStatus.NONE) {
			return status;
		}

		return defaultStatus;
	}
	
	/**
	 * The value -1 requests the automatic tint: the toolbar_theme attribute is resolved and that
	 * theme's color is used. If the attribute resolves to 0, the previous tintColor stays. Any
	 * other value is used as given. The result then recolors the play and pause images and five
	 * text views.
	 */
	private void applyTintColor(int color) {
		//Handle automatic color (-1)
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			
			if (themeResId != 0) {
				tintColor = ThemeUtils.getThemeColor(this, themeResId);
			}
		} else {
			tintColor = color;
		}

		//Now update the UI
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		// The images get the tint through a SRC_IN color filter, which keeps each icon's shape but
		// replaces its color. Views missing from the layout are skipped one by one.
		if (playImageView != null) {
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(tintColor);
		}
		
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}
		
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(tintColor);
		}
		
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}
		
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	/**
	 * Start audio service and bind to it.
	 */
	private void startAndBindAudioService(Intent startAndConnectIntent) {
		// startService runs first so the PLAY intent is delivered even when a binding already
		// exists. A bind is requested only when no connection is up; otherwise the seek bar is
		// refreshed from the connected service at once.
		startService(startAndConnectIntent);

		if (! audioServiceConnected) {
			audioBindRequested = true;
			bindService(startAndConnectIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already present, so calling it twice with the same id still leaves a single item
	 * in the menu.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int resString) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resString);
		}
	}
	
	/**
	 * Set status text to the specified status.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the label instead of showing a word. Every other status
			// shows its getLabel text.
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Start playback.
	 * @param mode PlayerType (stream, download)
	 */
	private void startPlayback(PlayerType mode) {
		// Nothing happens without a playlist and a valid trackIndex. A bound service is first
		// given this playlist and activated, so that the PLAY intent's track index refers to this
		// playlist.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			Intent playIntent;

			if (audioService != null) {
				//Set playlist in audio service
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				// Local files and assets play straight from the bar's position. Remote items go
				// through the cache logic in the next branch.
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					//Play directly
					playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

					// getSeekPosition reads the bar, so playback starts where the bar shows. For
					// example, after restoreProgress set the bar to 90000, the intent carries
					// SEEK_TO 90000. It is 0 when the bar is missing.
					int position = getSeekPosition();
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);

					//Set cache size (initialize)
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(audioItem.uri, position);
					}

					setStatusText(CacheStatus.PLAYING);

					startAndBindAudioService(playIntent);
				} else if ((! audioItem.isLiveStream()) && audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isFileCached(audioItem.uri)) {
							//Play from downloaded file
							playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);

							//Set cache size (initialize)
							audioCacheService.setCacheSize(audioItem.uri, position);

							if (audioService != null) {
								// The label reads STREAMING only if the service is already on this
								// very file and streaming it. In every other case a cached file is
								// labelled PLAYING.
								setStatusText((isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
							} else {
								setStatusText(CacheStatus.PLAYING);
							}

							startAndBindAudioService(playIntent);

							return;
						}

						if (mode == PlayerType.STREAM) {
							//Play from streaming audio
							playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

							int position = getSeekPosition();
							playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);

							//Set cache size (initialize)
							audioCacheService.setCacheSize(audioItem.uri, position);

							if (audioService != null) {
								// This is the inverse of the cached case: PLAYING if the service
								// is already playing this file from a local copy, STREAMING
								// otherwise.
								setStatusText((isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
							} else {
								setStatusText(CacheStatus.STREAMING);
							}

							startAndBindAudioService(playIntent);

							return;
						}

						//Not in cache
						//Make sure file can be downloaded
						if (canDownload(audioItem.uri)) {
							// Reached only in non-STREAM mode with no cached copy, and only when
							// canDownload allows it. A file already queued, downloading,
							// downloaded or playing is not downloaded twice.
							String fromUri = audioItem.uri;

							if ((fromUri != null) && (fromUri.length() > 0)) {
								if (StorageUtils.isStorageAvailable()) {
									// The bar position is handed to the cache service before the
									// download starts. startDownload gets true here, where the
									// plain Download menu action passes false alongside its
									// AUTOPLAY false extra.
									audioCacheService.setCacheSize(audioItem.uri, getSeekPosition());
									
									if (! audioCacheService.startDownload(fromUri, true)) {
										//Failed
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						//Service not bound
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons. It points the shared buttons container at the matching
	 * action, so tapping the container pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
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
	 * canDownload is false with no cache service, and for QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. Any other status, for example ERROR or CANCELLED, allows a new attempt.
	 */
	private boolean canDownload(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus downloadStatus = audioCacheService.getStatus(fileUri);

		return ((downloadStatus != CacheStatus.QUEUED) &&
				(downloadStatus != CacheStatus.DOWNLOADING) &&
				(downloadStatus != CacheStatus.DOWNLOADED) &&
				(downloadStatus != CacheStatus.PLAYING));
	}
	
	/**
	 * Makes trackIndex the episode on screen and refreshes every view from its AudioItem. With no
	 * playlist, or an index with no item, it returns before changing anything, leaving the
	 * previous episode in place.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem == null) {
			return;
		}

		// The field is assigned before any view is filled, so getCurrentFileUrl and the status
		// helpers called below already see the new episode.
		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String dateText = "";

		if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
			// A parsable date becomes a relative span against now, at minute resolution with
			// abbreviated month and wording. An unparsable date is shown as its raw string, and an
			// empty one hides the date view.
			Date date = DateParser.parse(audioItem.date);

			if (date != null) {
				Date now = new Date();

				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = audioItem.date;
			}
		}
		
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
		
		TextView trackTextView = (TextView) findViewById(R.id.track_text);

		if ((this.trackIndex != -1) && (playlist != null)) {
			// The counter is one-based. For example, index 0 of a 12-item playlist passes 1 and 12
			// to the x_of_y string.
			String trackCounter = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

			if (trackTextView != null) {
				trackTextView.setText(trackCounter);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if ((dateText != null) && (dateText.length() > 0)) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		//Description
		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description text. An empty but non-null description
			// is shown as is.
			String descriptionLabel = (description == null) ? getString(R.string.no_description) : description;

			descriptionTextView.setText(descriptionLabel);
		}

		//Artists
		TextView artistTitleTextView = (TextView) findViewById(R.id.artist_heading);
		View artistDividerView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		String artistLabel = "";
		if ((artistLabel != null) && (artistLabel.length() > 0)) {
			if (artistTitleTextView != null) {
				artistTitleTextView.setVisibility(View.VISIBLE);
			}
			if (artistDividerView != null) {
				artistDividerView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artistLabel);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTitleTextView != null) {
				artistTitleTextView.setVisibility(View.GONE);
			}
			if (artistDividerView != null) {
				artistDividerView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// The status label is taken from the cache service first. The progress bar stays only if
		// this file is still DOWNLOADING, so moving away from a downloading track hides it.
		updateStatus(audioItem.uri);

		if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		//Update total time text view based on track metadata
		if (audioItem.duration > 0) {
			// The metadata duration is multiplied by 1000 for the seek bar max; a duration of 300
			// gives 300000. Without metadata the max is left for updateSeekBar to take from the
			// service.
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));

			//Use duration from metadata
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		// restoreProgress may move the bar to the stored position. syncPlaybackState then corrects
		// buttons and status from the service when this track is the one playing.
		restoreProgress(audioItem.uri);

		updateGoToTrackItem();
		updateMenuItems();

		// Needed because a track loaded while the service is already playing receives no new
		// STATE_CHANGED broadcast to set the buttons.
		syncPlaybackState();

		//Analytics
		getActivityTitleForAnalytics();
		
		new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, navigationIndex)).append(")");
	}

	/**
	 * True when the service is bound and holds this activity's playlist, whichever track it is
	 * currently on.
	 */
	private boolean isCurrentPlaylistActive() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	/**
	 * Return true if the current file is downloading; otherwise, false.
	 * @return boolean
	 */
	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		return (audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Return true if this episode is the playlist's current track; otherwise, false.
	 * @return boolean
	 */
	private boolean isCurrentTrack() {
		// Compares the playlist's own current index, not the service's currentIndex, with
		// trackIndex.
		return ((playlist != null) && (this.playlist.getCurrentIndex() == trackIndex));
	}
	
	/**
	 * Return true if the current file is queued or downloading; otherwise, false.
	 * @return boolean
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus downloadStatus = audioCacheService.getStatus(fileUri);

		return ((downloadStatus == CacheStatus.QUEUED) || (downloadStatus == CacheStatus.DOWNLOADING));
	}

	/**
	 * Stricter than isCurrentPlaylistActive: the service's currentIndex must also equal
	 * trackIndex. It does not check whether audio is actually playing or paused.
	 */
	private boolean isPlayingCurrentTrack() {
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentIndex == trackIndex));
	}

	/**
	 * Null or empty names return false. An unloaded track, whose current URL is the empty string,
	 * therefore matches nothing.
	 */
	private boolean isCurrentFile(String file) {
		return (! ((file == null) || (file.length() <= 0))) && (file.equals(getCurrentFileUrl()));
	}

	/**
	 * Return the `CacheStatus` enum value for the specified file.
	 * @return `CacheStatus` enum value
	 */
	private CacheStatus getCacheStatus(String fileUri) {
		return (audioCacheService != null) ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
	}

	/**
	 * Pause playback.
	 */
	private void pausePlayback() {
		// Acts only when the service is on this episode of this playlist. PAUSED is recorded in
		// the cache service before the PAUSE intent is sent to AudioService.
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	private int getSeekPosition() {
		int position = 0;

		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}

		return position;
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns the empty string instead of null when there is no playlist or item. Callers can then
	 * call equals on the result, and the receivers' non-empty checks keep it from matching.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				return audioItem.uri;
			}
		}

		return "";
	}
	
	/**
	 * Update status text with the cache status of the specified file.
	 */
	private void updateStatus(String fileUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fileUri));
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Restore audio progress from cache.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCacheService != null) {
			int startPosition = audioCacheService.getCacheIndex(fileUri);

			// A stored value of 0 or less leaves the bar and label untouched instead of resetting
			// them.
			if (startPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(startPosition);
					setCurrentTime(TimeFormatter.formatTime(startPosition));
				}
			}
		}
	}

	/**
	 * Update goToCurrentTrackItem visibility based on current playlist and track.
	 */
	private void updateGoToTrackItem() {
		// Visibility is changed, and the menu invalidated, only when it differs from the current
		// state. Example: the playlist's current index is 2 while this page shows 5 and the
		// service holds this playlist, so the item becomes visible.
		if (goToCurrentTrackItem == null) {
			return;
		}

		boolean currentShowGoToCurrentTrackItem = goToCurrentTrackItem.isVisible();
		boolean newShowGoToCurrentTrackItem = ((audioService != null) &&
				(trackIndex != -1) &&
				(isCurrentPlaylistActive()) &&
				(! isCurrentTrack()));

		//Update
		if (currentShowGoToCurrentTrackItem != newShowGoToCurrentTrackItem) {
			//Changed
			goToCurrentTrackItem.setVisible(newShowGoToCurrentTrackItem);
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTime(String timeLabel) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(timeLabel);
		}
	}
	
	/**
	 * Update context and option menu items based on whether the current file is cached.
	 */
	private void updateMenuItems() {
		// canQueue means a remote item without a cached copy. Download needs canQueue plus
		// canDownload, cancel needs canQueue plus DOWNLOADING, and delete needs a remote item that
		// is cached. The options menu is invalidated once, only if at least one item changed.
		boolean itemChanged = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String currentFileUri = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean canQueue = (audioItem != null) && (audioItem.isRemote() && (! audioCacheService.isFileCached(currentFileUri)));

			boolean newDownloadItemVisibility;
			boolean newCancelDownloadItemVisibility;
			boolean newDeleteItemVisibility;

			//Download
			if (downloadItem != null) {
				boolean prevDownloadItemVisibility = downloadItem.isVisible();
				newDownloadItemVisibility = canQueue && canDownload(currentFileUri);

				if (prevDownloadItemVisibility != newDownloadItemVisibility) {
					downloadItem.setVisible(newDownloadItemVisibility);
					itemChanged = true;
				}
			}

			//Cancel
			if (cancelDownloadItem != null) {
				boolean prevCancelDownloadItemVisibility = cancelDownloadItem.isVisible();
				newCancelDownloadItemVisibility = canQueue && isDownloading(currentFileUri);
				if (prevCancelDownloadItemVisibility != newCancelDownloadItemVisibility) {
					cancelDownloadItem.setVisible(newCancelDownloadItemVisibility);
					itemChanged = true;
				}
			}

			//Delete
			if (deleteItem != null) {
				boolean prevDeleteItemVisibility = deleteItem.isVisible();
				newDeleteItemVisibility = (audioItem != null) && audioItem.isRemote() && audioCacheService.isFileCached(getCurrentFileUrl());
				if (prevDeleteItemVisibility != newDeleteItemVisibility) {
					deleteItem.setVisible(newDeleteItemVisibility);
					itemChanged = true;
				}
			}
		} else {
			//Turn off
			if (downloadItem != null) {
				// With no cache service or no playlist, every visible item of the three is hidden,
				// and each hide counts as a change.
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					itemChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					itemChanged = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					itemChanged = true;
				}
			}
		}

		if (itemChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String timeLabel) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(timeLabel);
		}
	}

	/**
	 * Sync UI with audio service's current playback state.
	 */
	private void syncPlaybackState() {
		// Makes the same decisions as AudioServiceReceiver's STATE_CHANGED branch, but reads the
		// state straight from the service. Nothing happens while the service is unbound.
		if (audioService != null) {
			// When the service is on another track or playlist, the page shows play and a steady
			// elapsed time and keeps its status text.
			if (!isPlayingCurrentTrack()) {
				setPlayPauseVisibility(false);
				stopBlinking();
				return;
			}
			setPlayPauseVisibility(audioService.isPlaying());

			CacheStatus status = null;

			PlaybackState playbackState = audioService.getState();

			if (playbackState == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				status = resolveStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
			} else if (playbackState == PlaybackState.Paused) {
				startBlinking();

				status = CacheStatus.PAUSED;
			} else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();

				status = resolveStatus(getCurrentFileUrl(), CacheStatus.STOPPED);
			} else if (playbackState == PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						boolean isCached = false;

						if (audioItem.isRemote()) {
							if (audioCacheService != null) {
								isCached = audioCacheService.isFileCached(audioItem.uri);
							}
						}

						if (audioItem.isRemote() && (! isCached)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}

			if (status != null) {
				setStatusText(status);
			}
		}
	}

	/**
	 * Unlike updateSeekBar, the bar is only looked up when the field is null. The label is reset
	 * to "0:00" even when the bar is missing.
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
	 * The bar is looked up afresh on each call. With the service prepared on this episode, it
	 * shows the service's duration and position and starts the one-second updater while playing.
	 * Otherwise it shows the position stored by the cache service, or 0.
	 */
	private void updateSeekBar() {
		//Setup seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			int total;
			int position;

			boolean isCurrentTrackPlaylistActive = ((playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(audioService.currentIndex == trackIndex));

			if ((audioService.isPrepared()) && (isCurrentTrackPlaylistActive)) {
				//Show seek bar info for the playing track

				//Set seek bar max
				total = audioService.getDuration();
				seekBar.setMax(total);

				//Set seek bar progress
				String positionTimeLabel;
				// A position of 0 or less shows as 0 and "0:00". For example, 65000 is set on the
				// bar and formatted by TimeFormatter.formatTime for the label.
				position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);

					//Current time
					positionTimeLabel = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					positionTimeLabel = "0:00";
				}

				setCurrentTime(positionTimeLabel);

				//Total time
				String totalTimeLabel;
				total = audioService.getDuration();
				if (total > 0) {
					totalTimeLabel = TimeFormatter.formatTime(total);
				} else {
					totalTimeLabel = "0:00";
				}

				setTotalTime(totalTimeLabel);


				// The updater is scheduled only while playing. progressUpdater then re-posts
				// itself every second until playback pauses or stops.
				if (audioService.isPlaying()) {
					//Schedule progress updater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;

				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				
				//Show seek bar progress stored in the cache for the specified track
				if ((audioCacheService != null) && (audioItem != null)) {
					// A track the service is not on shows its stored position from getCacheIndex,
					// or 0 with "0:00" when nothing positive is stored.
					int cacheIndex = audioCacheService.getCacheIndex(audioItem.uri);
					String cacheTimeLabel;
					if (cacheIndex > 0) {
						seekBar.setProgress(cacheIndex);

						cacheTimeLabel = TimeFormatter.formatTime(cacheIndex);
					} else {
						seekBar.setProgress(0);
						cacheTimeLabel = "0:00";
					}

					setCurrentTime(cacheTimeLabel);
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags act, and only while the service is bound. The service seeks only
			// when it is on this episode. The label and the position handed to the cache service
			// change in either case, and getSeekPosition later starts playback from the dragged
			// point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrentTrackPlaylistActive = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex));

							if (isCurrentTrackPlaylistActive) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatTime(progress));
							
							if (audioCacheService != null) {
								audioCacheService.setCacheSize(getCurrentFileUrl(), progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// The final visibility needs both a playing service and this episode as its current
			// track. Play is shown while another track plays.
			setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrackPlaylistActive);
		}
	}

	/**
	 * Seek bar progress update used by runnable progressUpdater.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Posted through seekBar.postDelayed, so it runs on the UI thread. It refreshes once per
		// second and re-posts only while isPlaying is true, so after a pause it runs once more and
		// stops.
		public void run()
		{
			if (seekBar != null) {
				if ((audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					boolean isCurrentTrackPlaylistActive = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex));

					if (isCurrentTrackPlaylistActive) {
						int position = audioService.getPosition();

						String positionTimeLabel;
						if (position > 0) {
							seekBar.setProgress(position);

							//Current time
							positionTimeLabel = TimeFormatter.formatTime(position);
						} else {
							seekBar.setProgress(0);
							positionTimeLabel = "0:00";
						}

						setCurrentTime(positionTimeLabel);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Runs the blinker only when it exists. stopBlinking undoes it by showing the time again.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * After stopping, the time is made visible again so it is not left hidden in the middle of a
	 * blink.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips currentTimeText between VISIBLE and INVISIBLE using blinkOn. INVISIBLE keeps
	 * the layout in place while the text disappears.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

				blinkOn = ! blinkOn;
			}
		}
	});

	/**
	 * On connect, the cache service is switched to audio_cache.dat and this podcast's cache file
	 * is preloaded; onStart repeats the same two steps when already bound. Status and menu are
	 * then refreshed. The stored position is restored unless the audio service is already on this
	 * track, since updateSeekBar shows the live position there.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			audioCacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");

				audioCacheService.preloadFile("Podcast12069_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						updateStatus(audioItem.uri);

						boolean serviceMatchesCurrent = ((audioService != null) &&
								(playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentIndex == trackIndex));

						if (! serviceMatchesCurrent) {
							restoreProgress(audioItem.uri);
						}
					}

					updateMenuItems();
				} //playlist
			} //audioCacheService
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing both fields lets the next onStart bind again, and makes the null checks
			// elsewhere fall back to intents or hidden items.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Connection for the audio service. It stores the service, refreshes the seek bar, and
	 * reconciles the activity's playlist with the one the service holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			//Get the service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;

			updateSeekBar();

			// With a playlist of our own: a non-empty service playlist that isSamePlaylist
			// replaces ours, so both share one object. A different one in Preparing, Playing or
			// Paused is left alone. In all other cases the service gets this playlist with player
			// type 2.
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean stopAndUpdateServicePlaylist = true;

				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					//Audio service playlist exists and is non-empty
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						//Use audio service playlist
						playlist = audioServicePlaylist;
						stopAndUpdateServicePlaylist = false;
					} else {
						//If the service is currently active, do not replace its playlist
						PlaybackState currentPlaybackState = audioServicePlaylist.state;
						if ((currentPlaybackState == PlaybackState.Preparing) ||
								(currentPlaybackState == PlaybackState.Playing) ||
								(currentPlaybackState == PlaybackState.Paused)) {
							stopAndUpdateServicePlaylist = false;
						}
					}
				}

				if (stopAndUpdateServicePlaylist) {
					//Set playlist in audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				//Update UI: enable menu item to go to the current track
				supportInvalidateOptionsMenu();
				
				// A service already paused on this track makes the elapsed time start blinking,
				// matching what a Paused broadcast would do.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused)) {
					AudioItem currentItem = playlist.getCurrentItem();

					if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem()))) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of our own, the service's playlist is adopted if player type 2
				// set it and it names this activity, by equal class name or contained activity
				// name. The page then loads that playlist's current track.
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						String clazz = getClass().getName();
						if ((clazz.equals(audioServicePlaylist.activityClassName) || (clazz.contains(audioServicePlaylist.activityName)))) {
							playlist = audioServicePlaylist;

							//Make sure correct track is loaded
							loadTrack(playlist.getCurrentIndex());
						}
					}
				} //Audio service playlist
			} //Playlist
		}

		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling.
		finish();

		super.onBackPressed();
	}
	
	/**
	 * Handles the ids added in onCreateContextMenu; unknown ids go to the superclass. When a
	 * download or delete action needs the cache service and it is unbound, the same action is sent
	 * as an intent to AudioCacheService instead.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent queueIntent;
		
		switch(item.getItemId()) {
		case MENU_AUDIO_PLAY:
			startPlayback(playMode);

			getActivityTitleForAnalytics();
			break;
		case MENU_AUDIO_STREAM:
			startPlayback(PlayerType.STREAM);
			
			getActivityTitleForAnalytics();
			break;
		case MENU_AUDIO_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUrl(), false);
			} else {
				queueIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
				queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
				startService(queueIntent);
			}
			break;
		case MENU_AUDIO_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					// A fresh request code from RequestCodes.next makes this PendingIntent
					// distinct from earlier ones. The system matches PendingIntents without
					// comparing their extras, so the code keeps episodes apart.
					int requestCode = RequestCodes.next();

					PendingIntent completedPendingIntent = Podcast12069.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

					if (audioCacheService != null) {
						audioCacheService.startDownloadWithOptions(getCurrentFileUrl(), false, true, completedPendingIntent);
					} else {
						queueIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
						queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
						queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", completedPendingIntent);
						startService(queueIntent);
					}

					getActivityTitleForAnalytics();
				}
			}
			break;
		case MENU_AUDIO_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		case MENU_AUDIO_PAUSE:
			//Only if the current track of the currently playing playlist is the current track of this playlist
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		case MENU_AUDIO_STOP:
			if (isCurrentPlaylistActive()) {
				Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;
		case MENU_AUDIO_REWIND:
			if (isCurrentPlaylistActive()) {
				// The service is rewound whenever it holds this playlist, even on another track.
				// The stored position is reset for the playlist's current item, and the bar is
				// zeroed only when that item is this episode.
				audioService.seekTo(0);
				
				//Reset cache position
				if ((audioCacheService != null) && (playlist != null)) {
					AudioItem audioItem = playlist.getCurrentItem();
					
					if (audioItem != null) {
						audioCacheService.setCacheSize(audioItem.uri, 0);
					}
				}
				
				if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case MENU_AUDIO_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentFileUrl());
			} else {
				queueIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
				startService(queueIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The controls layout is inflated into the music_controls stub. An inflated id of -1,
		// which is View.NO_ID, keeps the id declared inside episode_controls.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast12069_activity_title);
		
		//Inflate layout
		ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
		// Without the stub, or when inflation returns no view, the screen continues without
		// controls and later lookups of the buttons simply return null.
		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.episode_controls);
			audioControls.setInflatedId(-1);

			View controlsView = audioControls.inflate();
			if (controlsView == null) {
				audioControls.setVisibility(View.GONE);
			}
		}
		
		//Setup UI elements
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

		//Context menu for playing
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (navigationIndex == -1) {
			navigationIndex = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast12069");
		}
		
		// A restored trackIndex loads here only if a playlist is already set. Otherwise onStart
		// loads it after fetching the playlist, taking it in preference to the intent.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (trackIndex != -1)) {
				//Load the state of the fields using saved track
				loadTrack(trackIndex);
			}
		}

		// The intent's TRACK_INDEX is read only when no index was restored. The playlist comes
		// from Podcast12069_PlaylistManager.
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12069_PlaylistManager.getLoadedPlaylist();
				
				//Load the state of the fields for the track
				loadTrack(trackIndex);
			}
		}

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Lets the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Apply default styles based on automatic tint color
		applyTintColor(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			// canQueue holds for a remote item with no cached copy. In that case download, cancel
			// and stream choices are offered; otherwise the file can only be played, paused or
			// stopped.
			boolean canQueue = ((audioItem != null) && (audioItem.isRemote() && (! audioCacheService.isFileCached(getCurrentFileUrl()))));

			if (canQueue) {
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, MENU_AUDIO_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, MENU_AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, MENU_AUDIO_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String currentFileUri = getCurrentFileUrl();
				boolean canStream = true;

				CacheStatus downloadStatus = ((audioCacheService != null) ? audioCacheService.getStatus(currentFileUri) : CacheStatus.NONE);

				// Stream is offered only when the stored status is none of these five. For
				// example, a file marked CANCELLED or ERROR can be streamed again, but one already
				// DOWNLOADING cannot.
				if ((downloadStatus == CacheStatus.STREAMING) ||
						(downloadStatus == CacheStatus.DOWNLOADING) ||
						(downloadStatus == CacheStatus.DOWNLOADED) ||
						(downloadStatus == CacheStatus.PLAYING) ||
						(downloadStatus == CacheStatus.PAUSED))
				{
					canStream = false;
				}

				if (canStream) {
					addMenuItemIfMissing(menu, MENU_AUDIO_STREAM, R.string.audio_context_menu_stream);
				}

				// Pause appears only while the service plays this episode. Stop also appears while
				// it is paused on this episode.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				//Streaming or downloaded file
				if (audioService == null) {
					if (! (isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItemIfMissing(menu, MENU_AUDIO_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					// With the service bound, play is offered unless this episode is the one
					// playing. Pause and stop follow the same rules as for queueable files.
					if (! (isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItemIfMissing(menu, MENU_AUDIO_PLAY, R.string.audio_context_menu_play);
					}
					
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			//Rewind
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				// Rewind appears only when the bar shows a position above 0. Delete appears only
				// when a cached copy exists.
				addMenuItemIfMissing(menu, MENU_AUDIO_REWIND, R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.isFileCached(getCurrentFileUrl())) {
				addMenuItemIfMissing(menu, MENU_AUDIO_DELETE, R.string.audio_context_menu_delete);
			}
		} //audioCacheService && playlist
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Captures the four items that updateMenuItems and onPrepareOptionsMenu later toggle.
		// Depending on shareEnabled, share is either pinned to the action bar with its icon or
		// removed.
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
			}
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		//Super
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

	@Override
	public void onNewIntent(Intent intent) {
		// A reused instance takes the newest loaded playlist, if there is one, and loads the
		// requested track. A missing TRACK_INDEX keeps the current track.
		if (intent != null) {
			setIntent(intent);

			//Get most recently loaded playlist
			Playlist mostRecentlyLoadedPlaylist = Podcast12069_PlaylistManager.getLoadedPlaylist();
			if (mostRecentlyLoadedPlaylist != null) {
				playlist = mostRecentlyLoadedPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Handle options menu actions.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
			case R.id.download:
			{
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					Intent queueIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					queueIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					startService(queueIntent);
				}

				return true;
			}
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}

				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCached(getCurrentFileUrl());
				} else {
					Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}

				return true;
			case R.id.rewind:
				//Make sure the current playlist is the one playing
				if (isCurrentPlaylistActive()) {
					audioService.seekTo(0);

					//Reset cache position
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem audioItem = playlist.getCurrentItem();

						if (audioItem != null) {
							audioCacheService.setCacheSize(audioItem.uri, 0);
						}
					}

					if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isCurrentPlaylistActive()) {
					Intent stopIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;
			case R.id.share:
				// The share text defaults to the window title. With a loaded item it becomes the
				// episode title, an optional parenthesised artist, album and date, then the
				// episode URI.
				String shareText = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						String episodeTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));

						// Example: title "Ep 4", artist "A", album "B" and an unparsable date give
						// "Ep 4 (A, B)" followed by a space and the URI. With only an album and a
						// parsable date, the parentheses hold the album and the formatted short
						// date.
						if (hasArtist || hasAlbum || hasDate) {
							episodeTitle += " (";

							if (hasArtist) {
								episodeTitle += artist;

								if (hasAlbum) {
									episodeTitle += ", " + album;
								}

								if (hasDate) {
									Date episodeDate = DateParser.parse(date);

									if (episodeDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								episodeTitle += album;

								if (hasDate) {
									Date episodeDate = DateParser.parse(date);

									if (episodeDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date episodeDate = DateParser.parse(date);

								if (episodeDate != null) {
									episodeTitle += DateUtils.formatDateTime(this, episodeDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							episodeTitle += ")";
						}

						shareText = episodeTitle + " " + audioItem.uri;
					}

					title = shareText;
				}

				// The text is wrapped in the listening_to string and sent as a plain-text
				// ACTION_SEND intent, so the user picks the receiving app.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

				startActivity(sendIntent);

				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// The playlist's current index, not the service's, selects the track. The page
					// changes in place, and -1 shows a no_current_track toast.
					int playlistCurrentTrackIndex = playlist.getCurrentIndex();

					if (playlistCurrentTrackIndex != -1) {
						//Same activity - just change tracks
						loadTrack(playlistCurrentTrackIndex);
					} else {
						//Error
						String error = getString(R.string.no_current_track);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
				} else {
					//Error
					String error = getString(R.string.error_no_playlist);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}

				return true;
			case R.id.preferences:
				Intent prefIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefIntent);

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//Go to current track - update visibility based on playing playlist
		if (goToCurrentTrackItem != null) {
			//Only if there is a playlist and if the audio service is available
			if ((playlist != null) && (audioService != null)) {
				// The item is shown only while the service holds this playlist, the playlist has a
				// current track, and that track is not the one shown.
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				//Check that current track is not this one
				int playlistCurrentTrackIndex = playlist.getCurrentIndex();

				// Example: a current index of 3 while this page shows 5 shows the item. An index
				// of -1, or 5 on both sides, hides it.
				boolean shouldShow = ((isCurrentPlaylist) && (playlistCurrentTrackIndex != -1) && (playlistCurrentTrackIndex != trackIndex));

				goToCurrentTrackItem.setVisible(shouldShow);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String currentFileUri = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean canQueue = ((audioItem != null) && (audioItem.isRemote() && (! audioCacheService.isFileCached(currentFileUri))));

			//Download
			if (downloadItem != null) {
				downloadItem.setVisible(canQueue && canDownload(currentFileUri));
			}

			//Cancel
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canQueue && isQueuedOrDownloading(currentFileUri));
			}

			//Delete
			if (deleteItem != null) {
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && audioCacheService.isFileCached(getCurrentFileUrl()));
			}
		} else {
			//Turn off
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
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so that onCreate can restore the episode after the activity is recreated.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Fetches the playlist if none is set, then reloads the shown track. A restored trackIndex
		// takes precedence over the intent's TRACK_INDEX, and with neither no track is loaded.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast12069_PlaylistManager.getLoadedPlaylist();
		}
		
		if (playlist != null) {
			int trackIndex;

			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// The play mode is re-read on every start, so a change made in PodcastPreferences applies
		// when returning to this screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		//Bind to audio service
		if ((! audioServiceConnected) && (! audioBindRequested)) {
			// The audio service is only bound here, with player type 2 in the START intent;
			// startService for it happens later in startAndBindAudioService when playback begins.
			audioBindRequested = true;

			Intent startAudioServiceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			startAudioServiceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

			bindService(startAudioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		//Start and bind to audio cache service
		if ((! audioCacheBound) && (! audioCacheBindRequested)) {
			audioCacheBindRequested = true;
			
			Intent startAudioCacheServiceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startAudioCacheServiceIntent);

			// The cache service is started and then bound with BIND_IMPORTANT, raising its
			// priority while this screen holds the binding.
			bindService(startAudioCacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if ((audioCacheBound) && (audioCacheService != null)) {
				audioCacheService.switchFile("audio_cache.dat");

				audioCacheService.preloadFile("Podcast12069_cache.dat");
			}
		}
		
		//Register receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");

			//This is to make sure the intent matches the filter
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

			//This is to make sure the intent matches the filter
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
			
			//This is to make sure the intent matches the filter
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		//Initialize UI
		updateSeekBar();
	}

	@Override
	public void onStop() {
		// requestSave runs before the cache service reference is cleared below, so the bound
		// instance is handed over while still available.
		super.onStop();

		//Save cache service
		AudioCacheService.requestSave(this, audioCacheService);

		//Disconnect from audio service
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;

			audioService = null;
		}

		//Disconnect from audio cache service
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;

			audioCacheService = null;
		}
		
		//Unregister receivers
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
		
		// The cached views are dropped so the next start looks them up again, through getSeekBar,
		// setStatusText or updateSeekBar.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor)
	{
		// A real swatch color, anything other than -1, becomes the background of the controls and
		// the header. The body text color is passed to applyTintColor, where -1 again means
		// automatic.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
			if (headerView != null) {
				headerView.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(bodyTextColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Field initializers run when the activity is constructed, before onCreate attaches these
	 * listeners to the buttons.
	 */
	private View.OnClickListener pauseClickListener = new PauseClickListener();
	private View.OnClickListener playClickListener = new PlayClickListener();
}
