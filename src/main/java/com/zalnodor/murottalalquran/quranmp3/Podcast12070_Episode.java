/*
 * Shows one episode of a podcast playlist, plays it through a bound AudioService, and downloads,
 * cancels or deletes its file through a bound AudioCacheService. onStart takes the playlist from
 * Podcast12070_PlaylistManager, shows the track, binds both services and registers three local
 * broadcast receivers; onStop saves the cache and undoes the binds and registrations. Service
 * connection callbacks and broadcasts then keep the play and pause buttons, seek bar, time labels,
 * status line and menus in step, mostly only when the broadcast's uri or track matches the shown
 * track. The state they share is the playlist, trackIndex, the two service references and the
 * connection flags that stop a second bind. Player type 2 is the tag this screen puts on the audio
 * service and looks for in its broadcasts.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Subclass of AndromoActivity; the overrides near the end supply the toolbar, parent, analytics
 * and layout hooks that the base class asks for.
 */
public class Podcast12070_Episode extends AndromoActivity {
	/**
	 * Gates the download entries in both the context menu and the options menu; being static, the
	 * value is shared by every instance of the screen.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate looks the index up; showTrack passes it to ActivityUtils.getAppName.
	 */
	int activityId = -1;
	/**
	 * trackIndex is -1 while no track is shown; showTrack sets it only after the playlist returns
	 * an item for the index, and onCreate restores it from the saved "Track" key. toolbarColor
	 * holds the last non-white toolbar swatch.
	 */
	private int trackIndex = -1, toolbarColor;
	private boolean shareEnabled = true;
	/**
	 * Starts as STREAM and is replaced on every onStart by the stored preference; the play button
	 * and context item 15 use it.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * May be swapped for the audio service's own Playlist instance when both describe the same
	 * list, so index and state reads come from the object the service drives.
	 */
	private Playlist playlist;
	/**
	 * Created with the activity, so its posted runnables run on the thread that built the
	 * activity; used for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Default tint for the controls and labels until applyThemeColor replaces it.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * blinkVisible flips on every blink tick. The Connected flags are true from a service's
	 * onServiceConnected until onStop or a disconnect; the BindPending flags are set when a bind
	 * is requested, so onStart does not ask for a second bind before the first callback arrives.
	 */
	private boolean blinkVisible, audioServiceConnected, audioBindPending,
			cacheServiceConnected, cacheBindPending;
	/**
	 * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
	 * in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is null while unregistered, and onStart tests for null so a receiver is
	 * registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Null whenever the matching service is not bound; onServiceDisconnected and onStop both clear
	 * it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Views below are looked up lazily on first use; onStop clears statusText and seekBar so they
	 * are looked up again afterwards.
	 */
	private TextView currentTimeText, totalTimeText, statusText;
	private ImageButton playButton, pauseButton;
	private View buttonsContainer;
	private SeekBar seekBar;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Kept as single instances so updatePlayPauseButtons can swap the container's click listener
	 * between them.
	 */
	private Podcast12070_Episode.PlayClickListener playClickListener = new Podcast12070_Episode.PlayClickListener();
	private Podcast12070_Episode.PauseClickListener pauseClickListener = new Podcast12070_Episode.PauseClickListener();
	/**
	 * Receives the audio service once bound, refreshes the playback views and decides whether the
	 * service's playlist or this screen's playlist wins.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference that can yield null; in that case the method returns
			// with the connected flag still false.
			Podcast12070_Episode.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			if (audioService == null)
				return;
			
			audioServiceConnected = true;
	
			// Runs before the playlist sync so the seek bar reflects whatever the service is doing
			// right now.
			refreshPlaybackUi();
	
			// This screen already has a playlist, so it either hands it to the service or adopts
			// the service's matching one.
			if(playlist != null) {
				// Get a reference to the current playlist from audio service
				Playlist plist = audioService.getPlaylist();
	
				// An empty service playlist is simply replaced by this one and tagged as player
				// type 2.
				if (plist == null || plist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// Same list: adopt the service's instance. Different list: take over the
					// service only when it is not preparing, playing or paused, so another
					// screen's active playback is never cut off from here.
					if (playlist.isSamePlaylist(plist))
						playlist = plist;
					else if((plist.state != PlaybackState.Preparing) &&
							(plist.state != PlaybackState.Playing) &&
							(plist.state != PlaybackState.Paused)) {
						// Switch to the episode track
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
	
				// The goto-current-track item depends on whose playlist the service now holds, so
				// the options menu is rebuilt.
				supportInvalidateOptionsMenu();
				
				// Stop the time blink if this track is the one paused in the service
				if ((audioService != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(audioService.state == PlaybackState.Paused)) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if ((playlistItem != null) && (playlistItem.isSameAs(audioService.getCurrentItem())))
						stopTimeBlink();
				}
			} else {
				// No playlist yet: try to adopt the one the service is already playing, but only
				// if it belongs to an episode screen of this class.
				Playlist plist = audioService.getPlaylist();
				
				// Attempt to sync with episode if it's in an episode class
				if ((plist != null) && (plist.size() > 0) &&
					(audioService.getPlayerType() == 2)) {
					// getClass().getName() gives the fully qualified class name; the first test
					// needs that exact name stored in the playlist, while the second accepts any
					// stored activityName contained in it.
					String compareClassName = Podcast12070_Episode.this.getClass().getName();
					if ((compareClassName.equals(plist.activityClassName)) ||
						(compareClassName.contains(plist.activityName))) {
						playlist = plist;
						// Shows the track the service is currently on.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	
		// Called when the service dies unexpectedly; the reference is dropped so later calls see
		// it as unbound.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Receives the cache service, points it at its files and refreshes status, seek position and
	 * menus for the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Podcast12070_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			// The flag is set before the null test, so a null reference still counts as connected
			// and onStop will unbind it.
			cacheServiceConnected = true;
			
			if(audioCacheService != null) {
				// The same switchFile and preloadFile pair runs again in onStart when the service
				// is already bound.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast12070_cache.dat");
				
				// Only meaningful once a playlist and track exist; otherwise there is no uri to
				// look up.
				if(playlist != null) {
					// Check to see if we need to update the status text and seek bar
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						// Shows the cache service's status for the shown track's uri.
						updateStatusFor(item.uri);
						
						// Restore the seekbar progress on next restart
						boolean isPlaying = (audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								(audioService.currentIndex == trackIndex));
						
						// When the audio service is on this track, the seek bar follows the
						// service instead, so the saved position is restored only otherwise.
						if(!isPlaying)
							restoreSeekProgress(item.uri);
					}

					// See if we need to update the menu display
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};


	/**
	 * Click handler for the pause button and for the button container while playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {}


		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}


	/**
	 * Click handler for the play button and for the button container while not playing.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {}


		@Override
		public final void onClick(View view) {
			// Uses the preferred mode from preferences, so a tap can stream or download first
			// depending on that setting.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	
	/**
	 * Handles the five audio service broadcasts registered in onStart: state, position, track
	 * changes, now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// State changes matter only for player type 2 and when the service's item is the shown
			// track; any other case resets the controls to the idle look.
			if("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
				if ((playerType == 2) &&
						(playlist != null) && 
						(currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					
					// Adjust play/pause button states if needed
					PlaybackState playbackState = PlaybackState.valueOf(newState);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					
					// Update the playback status
					CacheStatus status;
					// Playing shows the cache service's own status when it has one (for example
					// DOWNLOADED), and PLAYING otherwise.
					if(playbackState == PlaybackState.Playing) {
						refreshPlaybackUi();
						startTimeBlink();
						status = resolveCacheStatus(getCurrentTrackUri(), CacheStatus.PLAYING);
					}
					else if(playbackState == PlaybackState.Paused) {
						stopTimeBlink();
						status = CacheStatus.PAUSED;
					}
					else if(playbackState == PlaybackState.Stopped) {
						// Reset the seekbar and blink the time display
						resetSeekBar();
						startTimeBlink();
						status = resolveCacheStatus(getCurrentTrackUri(), CacheStatus.STOPPED);
					}
					else if(playbackState == PlaybackState.Preparing) {
						startTimeBlink();
						if(playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if(item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
						return;
					}
					else
						return;
					updateStatusText(status);
					
					// Update the "Go to current track" menu item
					if (PlaybackState.valueOf(newState) == PlaybackState.Playing)
						updateGotoItemVisibility();
				} else {
					// Ensure that the play button is visible (not pause button)
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only when the file extra equals the shown track's
				// uri.
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				// Positions use the same unit as the seek bar maximum. showTrack sets that maximum
				// to duration * 1000, so a 90-second track runs from 0 to 90000.
				if(isCurrentTrackUri(file)) {
					int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					// update cache size only after we've set the progress value
					if(audioCacheService != null) {
						audioCacheService.setCacheSize(file, position);
					}
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			} else if("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when the service is playing this
				// screen's playlist and the index differs from the one shown.
				int newIndex = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1);
				if(newIndex != trackIndex && isPlaylistActive())
					showTrack(newIndex);
			} else if("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// Shown only while the audio service is bound; the error is not checked against
				// the shown track.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte progress, cancellation and errors from the file downloader, but only for the
	 * shown track's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Shows the download progress
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// An empty or missing uri is rejected first, so the "" that getCurrentTrackUri
				// returns when no track is shown never matches.
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					long progressBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0);
					
				    // With a known total both the text and the progress bar are updated.
				    if(totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both byte counts go through the same conversion, so progress and max
						// stay on one scale for the ProgressBar.
						int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
						int maxProgressUnits = TimeFormatter.toProgressUnits(totalBytes);
						
						if(downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if(downloadProgress != null) {
							downloadProgress.setMax(maxProgressUnits);
							downloadProgress.setProgress(progressUnits);
							// The bar disappears once progress reaches the max, meaning the
							// download is complete.
							downloadProgress.setVisibility((progressUnits < maxProgressUnits) ? View.VISIBLE : View.GONE);
						}
					} else {
						// Total bytes is not known
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Removes the status text
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				// Display the error message
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					String postedErrorMsg = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

					if(postedErrorMsg != null && postedErrorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, postedErrorMsg));
					} else {
						updateStatusText(CacheStatus.ERROR);				
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	

	/**
	 * Handles cache service broadcasts about loading, downloading, caching, deletion,
	 * cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				// Only the two files opened in the cache connection affect the menus shown here.
				if(file != null) {
					// Post a status update
					if(file.equals("audio_cache.dat") ||
					   file.equals("Podcast12070_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					updateMenuItems();
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);

					// Save the status, with the playback position if the service knows one
					if(audioCacheService != null && playlist != null) {
						// -1 means no playback position of this track is known. The status is then
						// saved without touching the stored position.
						int seekPosition = -1;
						// isPlayingCurrentTrack confirms audioService is not null before
						// getPosition is called.
						if(isPlayingCurrentTrack())
							seekPosition = audioService.getPosition();
						if(seekPosition != -1)
							audioCacheService.setItemState(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// Shows the deleted status at once, then after 4500 ms replaces it with the
				// current playback or cache status.
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					// Update the status and remove the status message after 4 1/2 seconds
					setStatusMessage(context.getString(R.string.status_deleted));
					if(handler != null){
						// The runnable checks both services when it runs, because either may have
						// been unbound during the 4.5 seconds.
						handler.postDelayed(new Runnable() { 
							@Override
							public void run() { 
								if(audioService != null) {
									if(audioService.isPlaying())
										updateStatusText(CacheStatus.PLAYING);
									else if(audioService.isPaused())
										updateStatusText(CacheStatus.PAUSED);
									else if(audioCacheService != null)
										updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
								} else if(audioCacheService != null) {
									updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
								}
								updateMenuItems();
							} 
						}, 
						4500L);
					}
					// The toast is shown whether or not the delayed status restore was posted.
					Toast.makeText(Podcast12070_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Display the error message
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					String postedErrorMsg = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

					if(postedErrorMsg != null && postedErrorMsg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, postedErrorMsg));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This receives messages that one of the background tasks
				// posts to notify the activity that the status text has changed
				
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentTrackUri())) {
					String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
					if(status != null) {
						// Enum valueOf throws if the status extra is not a CacheStatus constant
						// name.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						updateStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	
	/**
	 * Lazily looks the seek bar up, since onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's status over the given default: NONE, or no bound service, yields
	 * the default; DOWNLOADED, for example, is returned unchanged.
	 */
	private CacheStatus resolveCacheStatus(String fileOrUri, CacheStatus defaultStatus) {
		CacheStatus serviceStatus = (audioCacheService != null) ? audioCacheService.getStatus(fileOrUri) : CacheStatus.NONE;
		return (serviceStatus != CacheStatus.NONE) ? serviceStatus : defaultStatus;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * White means use the theme's toolbar colour instead; if that attribute does not resolve,
	 * tintColor keeps its previous value, which on the first call from onCreate is the 0xDFFFFFFF
	 * default.
	 */
	private void applyThemeColor(int swatchColor) {
		int colorToUse = swatchColor;
		if(swatchColor == Color.WHITE) {
	    	int attrResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(attrResId != 0) {
		    	colorToUse = ThemeUtils.getThemeColor(this, attrResId);
		    	tintColor = colorToUse;
			}
		} else {
			tintColor = colorToUse;
		}

		// Controls
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView curTimeText = (TextView)findViewById(R.id.time_current);
		if(curTimeText != null)
			curTimeText.setTextColor(tintColor);

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setTextColor(tintColor);
		
		TextView timeText = (TextView)findViewById(R.id.time_total);
		if(timeText != null)
			timeText.setTextColor(tintColor);

		// Track info
		TextView title = (TextView) findViewById(R.id.track_text);
		if(title != null) {
			title.setTextColor(tintColor);
		}

		// Track info
		TextView date = (TextView) findViewById(R.id.date_text);
		if(date != null) {
			date.setTextColor(tintColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		if(backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColor(bodyTextColor);
	}
	

	/**
	 * Starting the service first keeps it running on its own after this screen unbinds. When
	 * already bound, there is no connect callback, so the views are refreshed here.
	 */
	private void startAndBindAudioService(Intent i) {
		startService(i);
		if(!audioServiceConnected) {
			audioBindPending = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
	
	/**
	 * Adds an entry only if its id is not already in the menu, so repeated additions cannot
	 * duplicate it.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
		MenuItem mi = menu.findItem(id);
		if(mi == null)
			menu.add(0, id, 0, titleResId);
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	private void updateStatusText(CacheStatus status) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if(statusText != null) {
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Chooses how to play the shown track: local files and assets play directly, cached remote
	 * files play from the cache, remote files stream in STREAM mode, and otherwise the file is
	 * downloaded first. Live streams and non-remote items do nothing.
	 */
	private void playTrack(PlayerType mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// With the service bound, it receives this playlist and becomes active before the PLAY
		// intent; if unbound, onServiceConnected hands the playlist over later only when the
		// service's list is empty or idle.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocalFile() || item.isAsset()) {
			// Played directly, without the cache
			Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar's current position, so a restored position resumes
			// where the bar shows.
			int seekPosition = getSeekPosition();
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setCacheSize(item.uri, seekPosition);
			updateStatusText(CacheStatus.PLAYING);
			startAndBindAudioService(svc);
			return;
		}

		// A live stream, or an item that is neither local, asset nor remote, gets no playback from
		// this screen.
		if (item.isLiveStream() || !item.isRemote())
			return;

		// Remote items need the cache service to decide between cached, streamed and downloaded
		// playback.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached file is played; the label is STREAMING only when the service is already
		// streaming this very uri.
		if (audioCacheService.isFileCached(item.uri)) {
			// Play the cached file
			Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
			audioCacheService.setCacheSize(item.uri, seekPosition);
			updateStatusText((audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri)
					&& audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAndBindAudioService(svc);
			return;
		}

		// Streaming is labelled PLAYING when the service is already playing this uri from a local
		// file.
		if (mode == PlayerType.STREAM) {
			// Stream the remote file
			Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
			audioCacheService.setCacheSize(item.uri, seekPosition);
			updateStatusText((audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri)
					&& audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startAndBindAudioService(svc);
			return;
		}

		// Download first, then play
		if (isDownloadable(item.uri)) {
			String url = item.uri;
			if (url != null && url.length() > 0) {
				if (StorageUtils.isStorageAvailable()) {
					audioCacheService.setCacheSize(item.uri, getSeekPosition());
					// Passes true here where the plain download actions pass false.
					if (!audioCacheService.startDownload(url, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
				// Shown when storage is not available; nothing is downloaded.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Swaps which button is visible and points the container's click at the matching action, so
	 * tapping the row always does what the visible button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsContainer == null)
			buttonsContainer = findViewById(R.id.buttons);

		if (buttonsContainer != null)
			buttonsContainer.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False without a bound cache service; otherwise true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING.
	 */
	private boolean isDownloadable(String uri) {
		if(audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getStatus(uri);
		return ((status != CacheStatus.QUEUED) &&
				 (status != CacheStatus.DOWNLOADING) &&
				 (status != CacheStatus.DOWNLOADED) &&
				 (status != CacheStatus.PLAYING));
	}
	
	/**
	 * Displays the track at the given index: text fields, date, track number, status, duration,
	 * saved position and menus, then syncs the controls with the service.
	 */
	private void showTrack(int index) {
		if (playlist == null)
			return;

		// Get the item and validate that it's there
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		// Success -- set the current track index to the parameter value
		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String date = "";
		
		//Show the date of the episode	
		if((item.date != null) && (item.date.length() > 0)) {
			// A parseable date is shown relative to now at minute resolution; an unparseable one
			// is shown as the raw string.
			Date parsedDate = DateParser.parse(item.date);
			Date currentDate = new Date();
			if(parsedDate != null) {
				//Ex. 2 hours ago
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
						currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}
		
		// Title
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);
		
		// Track number
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown as one-based: index 0 in a 12-item playlist gives the arguments 1 and 12.
			String  str = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(str);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		// Date label
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		// Description
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A missing description is replaced by the no_description string.
			if(description == null)
				description = getString(R.string.no_description);
			descriptionText.setText(description);
		}

		// Artist
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = (View) findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artists = "";
		if(artists.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artists);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		// Determine whether or not to show the download progress
		updateStatusFor(item.uri);
		// Ensure that progress goes away upon reverting to cached state
		if (resolveCacheStatusOf(item.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// Total time
		if(item.duration > 0) {
			String totalTime = TimeFormatter.formatDuration(item.duration);
			setTotalTime(totalTime);

			if(getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Restore the seekbar progress on next restart
		restoreSeekProgress(item.uri);

		// Menu state is refreshed before syncing, and syncWithService then overrides the controls
		// if the service is on this track.
		updateGotoItemVisibility();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, activityId)).append(")");
	}

	/**
	 * True when the audio service is bound and holds the same playlist as this screen, whatever
	 * track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Only DOWNLOADING counts; QUEUED does not.
	 */
	private boolean isDownloading(String uri) {
		if(audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares the playlist's current index with the shown track; it does not check whether the
	 * service is playing.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	
	/**
	 * Used by the context menu to offer cancel for both queued and running downloads.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if(audioCacheService == null)
			return false;
		CacheStatus status = audioCacheService.getStatus(uri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Like isPlaylistActive, but also requires the service's current index to be the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex);
	}

	/**
	 * Empty and null uris never match, even when no track is shown and getCurrentTrackUri returns
	 * "".
	 */
	private boolean isCurrentTrackUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri());
	}
	
	/**
	 * Only pauses when the service is on this track; PAUSED is recorded with the cache service
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex) {
			if(audioCacheService != null)
				audioCacheService.setStatus(getCurrentTrackUri(), CacheStatus.PAUSED);

			Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(svc);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null)
			return seekBar.getProgress();
			
		return 0;
	}
	
	private void setStatusMessage(String message) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if(statusText != null) {
			statusText.setText(message);
		}
	}
 
	/**
	 * Returns "" when there is no playlist or no item at trackIndex; callers treat that as
	 * matching nothing.
	 */
	private String getCurrentTrackUri() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		return "";
	}
	
	/**
	 * Returns NONE when the cache service is unbound, unlike updateStatusFor, which then does
	 * nothing.
	 */
	private CacheStatus resolveCacheStatusOf(String uri) {
		return (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
	}

	/**
	 * Leaves the status line unchanged while the cache service is unbound.
	 */
	private void updateStatusFor(String uri) {
		if(audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			updateStatusText(status);
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);		
	}
	
	/**
	 * Only a stored position greater than zero is applied; zero leaves the seek bar where it is.
	 */
	private void restoreSeekProgress(String uri) {
		// Restore the seekbar progress on next restart
		if(audioCacheService != null) {
			int cacheSize = audioCacheService.getCacheIndex(uri);
			if(cacheSize > 0 && getSeekBar() != null) {
				seekBar.setProgress(cacheSize);
				setCurrentTime(TimeFormatter.formatTime(cacheSize));
			}
		}
	}
	
	
	/**
	 * The goto item is visible when the service plays this playlist and its current index is not
	 * the shown track; the menu is rebuilt only when that visibility actually changes.
	 */
	private void updateGotoItemVisibility() {
		if(gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();

			// Hide the goto item if audioService is null
			boolean newVisible = (audioService != null &&
						trackIndex != -1 && 
						isPlaylistActive() &&
						!isCurrentTrack());
			if(visible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if(totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if(totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and rebuilds the menu only if any of them
	 * changed; without a cache service or playlist all three are hidden.
	 */
	private void updateMenuItems() {
		// check to see if the items need to be updated
		boolean menuChanged = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentTrackUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloading only applies to remote items that are not yet cached.
			boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isFileCached(uri));
			if (downloadItem != null) {
				boolean menuItemVisible = downloadItem.isVisible();
				boolean newMenuItemVisible = (canDownload && isDownloadable(uri));
				if (menuItemVisible != newMenuItemVisible) {
					downloadItem.setVisible(newMenuItemVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean menuItemVisible = cancelDownloadItem.isVisible();
				boolean newMenuItemVisible = (canDownload && isDownloading(uri));
				if (menuItemVisible != newMenuItemVisible) {
					cancelDownloadItem.setVisible(newMenuItemVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean menuItemVisible = deleteItem.isVisible();
				boolean newMenuItemVisible = audioCacheService.isFileCached(getCurrentTrackUri());
				if (menuItemVisible != newMenuItemVisible) {
					deleteItem.setVisible(newMenuItemVisible);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		// Avoids rebuilding the options menu when nothing changed.
		if (menuChanged)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String elapsed) {
		if(currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if(currentTimeText != null) {
			currentTimeText.setText(elapsed);
		}
	}

	/**
	 * Applies the service's current state to the controls the same way the state broadcast does,
	 * for use right after a track is shown.
	 */
	private void syncWithService() {
		if(audioService == null)
			return;
		// When the service is not on this track, the controls show the idle look and the time
		// stops blinking.
		if(!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
			stopTimeBlink();
			return;
		}
		
		updatePlayPauseButtons(audioService.isPlaying());

		PlaybackState state = audioService.getState();
		CacheStatus status = null;
		if(state == PlaybackState.Playing) {
			refreshPlaybackUi();
			startTimeBlink();
			status = resolveCacheStatus(getCurrentTrackUri(), CacheStatus.PLAYING);
		}
		else if(state == PlaybackState.Paused) {
			stopTimeBlink();
			status = CacheStatus.PAUSED;
		}
		else if(state == PlaybackState.Stopped) {
			// Reset the seekbar and blink the time display
			resetSeekBar();
			startTimeBlink();
			status = resolveCacheStatus(getCurrentTrackUri(), CacheStatus.STOPPED);
		}
		else if(state == PlaybackState.Preparing) {
			startTimeBlink();
			if(playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isFileCached(item.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
			// Returns before updateStatusText so the buffering message stays.
			return;
		}
		else
			return;
		
		//update the status text
		updateStatusText(status);
	}

	/**
	 * Zero progress and "0:00" together, so the bar and the label agree.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Sets the seek bar from the service when it is prepared and on this track, or from the saved
	 * position otherwise, then installs the seek listener and the matching button.
	 */
	private void refreshPlaybackUi() {
		// Look the seek bar up again on every call
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					(audioService.currentIndex == trackIndex));
			// Here the max is the service's duration rather than the item duration used in
			// showTrack.
			if (audioService.isPrepared() && isPlaying) {
				// Set up the seek bar
				seekBar.setMax(audioService.getDuration());
				
				// Start updating the progress value
				int position = audioService.getPosition();
				String elapsed;
				if (position > 0) {
					seekBar.setProgress(position);
					elapsed = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					elapsed = "0:00";
				}
				setCurrentTime(elapsed);

				int totalDuration = audioService.getDuration();
				if(totalDuration > 0) {
					elapsed = TimeFormatter.formatTime(totalDuration);
				} else {
					elapsed = "0:00";
				}
				setTotalTime(elapsed);
				

				// Starts the once-a-second updater only while playing; the updater reschedules
				// itself.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				// Restore the saved resume position of this track
				if((audioCacheService != null) && (item != null)) {
					// Restores the saved resume position; zero or less shows the start.
					int cacheSize = audioCacheService.getCacheIndex(item.uri);
					String elapsed;
					if(cacheSize > 0) {
						seekBar.setProgress(cacheSize);
						elapsed = TimeFormatter.formatTime(cacheSize);
					} else {
						seekBar.setProgress(0);
						elapsed = "0:00";
					}
					setCurrentTime(elapsed);
				} else {
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags are handled; progress set by code does not cause a seek.
					if(fromUser) {
						// Seek only when this track is the service's, but always store the position
						if (audioService != null) {
							boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
											(audioService.currentIndex == trackIndex));
							if(isPlaying)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
	
							// Update the cache percentage
							if(audioCacheService != null) {
								audioCacheService.setCacheSize(getCurrentTrackUri(), progress);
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
			
			// Shows the pause button only when the service is playing this track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
		}
	}
	
	/**
	 * Flips the current-time label between visible and invisible on each tick while BlinkTimer
	 * runs it, which marks the time as not advancing.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeText != null) {
				currentTimeText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Runs every second while the service plays; when paused it makes one last update and stops
	 * rescheduling.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar == null || audioService == null)
				return;
			 
			// Only while the service is playing or paused
			if(!audioService.isPlaying() && !audioService.isPaused())
				return;
			
			// Only the shown track's position is copied to the bar; another track's playback keeps
			// the updater alive without touching it.
			boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					(audioService.currentIndex == trackIndex));
			if(isPlaying) {
				int position = audioService.getPosition();
				String elapsed;
				if (position > 0) {
					seekBar.setProgress(position);
					elapsed = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					elapsed = "0:00";
				}
				setCurrentTime(elapsed);
			}

			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}

	};


	/**
	 * Does nothing until the time label has been looked up; the label starts visible so the first
	 * tick hides it.
	 */
	private void startTimeBlink() {
		if(blinkController != null && currentTimeText != null) {
			blinkController.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stopping leaves the label in whatever visibility the last tick set.
	 */
	private void stopTimeBlink() {
		if(blinkController != null) {
			blinkController.stop();
		}
	}
	

	/**
	 * The same title string is used for the toolbar in onCreate.
	 */
	@Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast12070_activity_title);
    }
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a resource array.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	
	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu; each acts on the shown track's
	 * uri.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		String fromUri = getCurrentTrackUri();
		switch(item.getItemId()) {
		case 11: 	// download and play
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(trackIndex);
				if (aItem != null) {
					// Each download-and-play request gets its own request code for its autoplay
					// PendingIntent.
					int itemRequestCode = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast12070.buildPlayPendingIntent(this, playlist, trackIndex, aItem.title, itemRequestCode);
					// When bound, the cache service is called directly; otherwise a DOWNLOAD
					// intent with the same uri and autoplay data starts it.
					if(audioCacheService != null)
						audioCacheService.startDownloadWithOptions(fromUri, false, true, autoplayIntent);
					else {
						Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", fromUri);
						svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
						svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(svc);
					}
			
		            getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			// download
			if(audioCacheService != null)
				audioCacheService.startDownload(fromUri, false);
			else {
				Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", fromUri);
				svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
				startService(svc);
			}
			return true;
		case 13:
			// cancel download
			if(audioCacheService != null)
				audioCacheService.cancelDownload(fromUri);
			return true;
		case 14:
			// stream
			playTrack(PlayerType.STREAM);
			
            getActivityTitleForAnalytics();
			return true;
		case 15:
			// play with the preferred mode
			playTrack(playMode);
			
            getActivityTitleForAnalytics();
			return true;
		case 16:
			// pause
			if(isPlayingCurrentTrack())
				pausePlayback();
			return true;
		case 17:
			// Stop
			if(isPlaylistActive()) {				
				Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(svc);
			}
			return true;
		case 18:
			// rewind
			if(isPlaylistActive()) {
				// isPlaylistActive has confirmed the service is bound; the stored position of the
				// service's current item is reset too, and the bar only when that item is the
				// shown one.
				audioService.seekTo(0);
				
				if(audioCacheService != null && playlist != null) {
					AudioItem selectedItem = playlist.getCurrentItem();
					if(selectedItem != null)
						audioCacheService.setCacheSize(selectedItem.uri, 0);
				}
				
				if(getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			// delete file
			if(audioCacheService != null)
				audioCacheService.deleteCached(fromUri);
			else {
				Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", fromUri);
				startService(svc);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first so the layout and its views exist for the lookups below.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast12070_activity_title);
	    

		// The stub is replaced by episode_controls; with NO_ID the inflated view keeps its own id
		// from that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Both buttons and their container open the context menu on long press.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsContainer == null) buttonsContainer = findViewById(R.id.buttons);
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}

		if(activityId == -1)
			activityId = ActivityUtils.getActivityIndex(this, "com.zalnodor.murottalalquran.quranmp3.Podcast12070");
		
		// The "Track" key is written in onSaveInstanceState.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// A playlist with no track yet takes the index from the launching intent.
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast12070_PlaylistManager.getCurrentPlaylist();
				
				showTrack(newTrackIndex);
			}
		}
		
		final LinearLayout contentAdLayoutContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayoutContainer);

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		// The first theme pass uses white, which resolves to the theme's toolbar colour.
		applyThemeColor(Color.WHITE);
	}
	
	/**
	 * Builds the long-press menu from current download and playback state; without a cache service
	 * or playlist only the header is shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null)
	          return;
		
	    menu.setHeaderTitle(R.string.audio_context_menu_title);

	    if(audioCacheService == null || playlist == null)
	    	return;

	    AudioItem item = playlist.getItem(trackIndex);
		boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isFileCached(getCurrentTrackUri()));
		// Remote uncached items get download, cancel and stream choices; other items get play,
		// pause and stop.
		if(canDownload) {
	       	// Download cases
	       	if(downloadsEnabled && isDownloadable(getCurrentTrackUri())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
	      	}
	       	if(isQueuedOrDownloading(getCurrentTrackUri())) {
	       		// Cancel download
	       		addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
	       	}
			String uri = getCurrentTrackUri();
			// Stream is offered only when the status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED.
			boolean stoppedOrFailed = false;
			if(audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(uri);
				stoppedOrFailed = ((status != CacheStatus.STREAMING) &&
						(status != CacheStatus.DOWNLOADING) &&
						(status != CacheStatus.DOWNLOADED) &&
						(status != CacheStatus.PLAYING) &&
						(status != CacheStatus.PAUSED));
			}

			if(stoppedOrFailed) {
				// Stream
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}

			// If this file is playing, we can pause
			if(isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}

			// Stop
			if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if(audioService == null) {
			// If the player isn't active, we can play
			if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
			// If this file is playing, we can pause
			if(isPlayingCurrentTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}

			// Stop
			if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
			
		// Rewind is offered only once the bar has moved past the start.
		if(seekBar != null && seekBar.getProgress() > 0) {
			// Rewind
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}
	
		// Delete file if downloaded
		if(audioCacheService.isFileCached(getCurrentTrackUri())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps the menu items so updateMenuItems and updateGotoItemVisibility can change them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share option if we don't want it to be used
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayoutContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayoutContainer);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new intent replaces the playlist only if the manager has one, and shows a track only if
	 * the intent names an index.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent == null)
			return;
		setIntent(intent);

		// First find the playlist, then set the track index
		Playlist pList = Podcast12070_PlaylistManager.getCurrentPlaylist();
		if(pList != null)
			playlist = pList;
		
		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if(newTrackIndex != -1)
			showTrack(newTrackIndex);
	}

	/**
	 * Share and preferences build an intent and fall through to startActivity; every other handled
	 * item returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
   				// Stop
				if(isPlaylistActive()) {				
					Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svc);
				}
				return true;
            case R.id.rewind:
    			// rewind
    			if(isPlaylistActive()) {
    				audioService.seekTo(0);

    				if(audioCacheService != null && playlist != null) {
    					AudioItem selectedItem = playlist.getCurrentItem();
    					 if(selectedItem != null)
    	        			audioCacheService.setCacheSize(selectedItem.uri, 0);
    				}

    				if(getSeekBar() != null && isPlayingCurrentTrack()) {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
    			}
    			return true;
            case R.id.delete:
    			// delete file
    			if(audioCacheService != null)
    				audioCacheService.deleteCached(getCurrentTrackUri());
    			else {
    				Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    				svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentTrackUri());
    				startService(svc);
    			}
    			return true;
            case R.id.cancel_download:
    			// cancel download
    			if(audioCacheService != null)
    				audioCacheService.cancelDownload(getCurrentTrackUri());
    			return true;
            case R.id.download:
    			// download
    			if(audioCacheService != null)
    				audioCacheService.startDownload(getCurrentTrackUri(), false);
    			else {
    				Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentTrackUri());
    				svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
    				startService(svc);
    			}
    			return true;
            case R.id.goto_current_track:
            	// Verify that playlist isn't null first
            	if(playlist != null) {
	            	// This local hides the field: it is the playlist's current index, not the
	            	// shown track.
	            	int trackIndex = playlist.getCurrentIndex();
	    			if(trackIndex != -1) {
	    				showTrack(trackIndex);
	    				return true;
	    			} else {
	    				// Show a message that there is no current track
	    				Toast.makeText(Podcast12070_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    				return true;
	    			}
            	} else {
            		// Show a warning message
            		Toast.makeText(Podcast12070_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				return true;
            	}
            // The share text is "title (details) uri" inside listening_to; for example title Ep,
            // artist A and no album or date gives "Ep (A) " followed by the uri.
            case R.id.share:
        		String desc = "";
        		String shareText = getTitle().toString();

    			if(playlist != null) {
    				AudioItem trackItem = playlist.getItem(trackIndex);
    				if(trackItem != null) {
    					String singleTrack = trackItem.title;
			        	String artist = trackItem.artist;
			        	String album = trackItem.album;
			        	String published = trackItem.date;

    					boolean hasArtist = (artist != null && artist.length() > 0);
    					boolean hasAlbum = (album != null && album.length() > 0);
    					boolean hasDate = (published != null && published.length() > 0);
    					if(hasArtist || hasAlbum || hasDate) {
	        				String details = singleTrack + " (";
	        				if(hasArtist) {
	        					details += artist;
	        					if(hasAlbum)
	        						details += ", " + album;
	        					// A date that does not parse is left out of the details.
	        					if(hasDate) {
	        						Date parsedDate = DateParser.parse(published);
	        						if(parsedDate != null) {
	        							details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        						}
	        					}
	        				}
	        				else if(hasAlbum) {
	        					details += album;
	        					if(hasDate) {
	        						Date parsedDate = DateParser.parse(published);
	        						if(parsedDate != null) {
	        							details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        						}
	        					}
	        				}
	        				else if(hasDate) {
	        					Date parsedDate = DateParser.parse(published);
	        					if(parsedDate != null) {
	        						details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        					}
	        				}
	        				singleTrack = details + ")";
	        			}
    					desc = singleTrack + " ";
    					desc += trackItem.uri;
    				}
    				shareText = desc;
    			}

    			intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
    			break;
        	case R.id.preferences:
        		intent = new Intent(this, PodcastPreferences.class);
        		break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes every menu item's visibility each time the menu is prepared, so it stays correct
	 * after supportInvalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentTrackItem != null) {
			if(playlist == null || audioService == null)
				gotoCurrentTrackItem.setVisible(false);
			else {
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				// Visible only when the service plays this playlist and is on a different track
				// from the one shown.
				gotoCurrentTrackItem.setVisible(matched && trackIndex != -1 && trackIndex != this.trackIndex);
			}
		}		
		//Update the various download options
		if(downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentTrackUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isFileCached(uri));
			if(downloadItem != null)
				downloadItem.setVisible(canDownload && isDownloadable(uri));
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			if(deleteItem != null)
				deleteItem.setVisible(audioCacheService.isFileCached(getCurrentTrackUri()));
		}
		else {
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore the shown track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// The base onStart runs first; the playlist is then fetched only if none is held yet.
		super.onStart();
			
		// First find the playlist, then set the track index
		if(playlist == null)
			playlist = Podcast12070_PlaylistManager.getCurrentPlaylist();
		
		if(playlist != null)
		{		
			// A known track index takes precedence over the intent
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{ 
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);	

					if (newTrackIndex != -1 ) {
						showTrack(newTrackIndex);
					}
				}
			}
	
		}
		
		// Reread on each start so changes made in PodcastPreferences apply when returning.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here; startAndBindAudioService starts it when playback
		// begins.
		if(!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;
			Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			svc.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started and bound; BIND_IMPORTANT raises its priority while this
		// screen is bound.
		if(!cacheServiceConnected && !cacheBindPending) {
			cacheBindPending = true;
			Intent svc = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(svc);
			bindService(svc, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheServiceConnected && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12070_cache.dat");
		}
		
		// Receivers are registered only while started, so broadcasts never reach a stopped screen.
		if(audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
		}

		if(fileDownloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
		}

		if(audioCacheServiceReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
		}
		
		// Runs even before the binds complete; onServiceConnected refreshes again once the service
		// arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before the reference is cleared, since the save is given the bound service.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding only when connected; the pending flags are reset so the next onStart binds
		// again.
		if(audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			
			audioService = null;
		}

		if(cacheServiceConnected) {
			unbindService(audioCacheConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
			
			audioCacheService = null;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if(audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropped so the next lookup finds the views in the current view tree.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		// Supplies the base class with the episode layout.
		setContentView(R.layout.audio_episode_main);
	}
}
