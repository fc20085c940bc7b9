/*
 * Shows a podcast playlist in a RecyclerView, plays its tracks through a bound AudioService and
 * downloads them through a bound AudioCacheService. In onCreate the list is either built directly
 * from resource arrays or requested from Podcast11957_PlaylistManager, whose local broadcasts
 * later replace the activity's playlist and hand it to the audio service. onStart binds both
 * services and registers four local broadcast receivers, and onStop cancels the cache task,
 * unbinds, unregisters the receivers and asks the cache service to save. The player buttons,
 * toolbar items and per-row context menus each turn a user action into a service intent or a
 * direct service call. Ringtone requests pass through a chain of permission callbacks that carries
 * pendingRequestCode and pendingTrackIndex from one step to the next.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodor.murottalalquran.quranmp3.AudioService.PlaybackState;
import com.zalnodor.murottalalquran.quranmp3.CacheItem.CacheStatus;
import com.zalnodor.murottalalquran.quranmp3.Playlist.AdvanceReason;
import com.zalnodor.murottalalquran.quranmp3.Playlist.RepeatMode;
import com.zalnodor.murottalalquran.quranmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the two PlaylistAdapter listener interfaces, so the adapter reports row taps and
 * context-menu creation back here with the row index, which the menu code then uses as the menu
 * item id.
 */
public class Podcast11957 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Checked in onCreateItemContextMenu before any Download or Download-and-play entry is added
	 * for a remote, uncached track.
	 */
	private static boolean downloadEnabled = true; 

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker(); 
	
	// Dialog ids
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the legacy showDialog mechanism: the progress dialog is shown while track metadata
	 * is fetched, then removed and replaced by the info dialog once the fetch reports back.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Request codes, also used as context menu group ids
	private final static int ACTION_SET_RINGTONE = 1;
	/**
	 * Values 1 to 3 are also passed as requestPermissions codes, which is why
	 * onRequestPermissionsResult switches on these same constants; they must stay distinct from
	 * 50, the code used for the write-settings screen in onActivityResult.
	 */
	private final static int ACTION_SET_NOTIFICATION = 2;
	private final static int ACTION_SET_ALARM = 3;
	
	// Context menu group ids
	private final static int ACTION_SHARE = 4;
	/**
	 * Handled ahead of the main switch in onContextItemSelected, where it stores the chosen item
	 * and opens the progress dialog that starts the metadata fetch.
	 */
	private final static int ACTION_TRACK_INFO = 6;
	private final static int ACTION_DOWNLOAD_AND_PLAY = 11;
	private final static int ACTION_DOWNLOAD = 12;
	private final static int ACTION_CANCEL_DOWNLOAD = 13;
	private final static int ACTION_STREAM = 14;
	private static final int ACTION_PLAY = 15;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_REWIND = 18;
	private static final int ACTION_DELETE = 19;

	/**
	 * Name of the private SharedPreferences file in which setRepeatMode stores the chosen repeat
	 * mode under REPEAT_MODE.
	 */
	private final static String PLAYER_SETTINGS = "com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity";

	// Audio service
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Last text put into the track title view by setTrackTitle; saved in the instance state and
	 * shown again in onCreate, so an error message survives recreation.
	 */
	private String statusText;

	// Audio cache service
	private boolean cacheBound;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; onStop clears it together with cacheBound.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;  
	private SetRingtoneReceiver ringtoneReceiver;  
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Most recent CacheStateTask; each service connection or cache LOADED broadcast starts a new
	 * one and overwrites this field, and onStop cancels the one held here.
	 */
	private CacheStateTask cacheStateTask;

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Contents of the track info dialog
	int trackInfoScrollY;
	/**
	 * Contents of the info dialog, filled by the metadata listener or showTrackInfo before
	 * showDialog; all of them are saved across recreation so onPrepareDialog can rebuild the same
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched; non-null while a fetch is in progress. It is saved as
	 * a parcelable, so after recreation onCreate knows to reopen the progress dialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by every completion path.
	 */
	TrackInfoTask metadataTask;
	
	/**
	 * Restored from and saved to the instance state; isNewBadHtml compares a live-stream uri with
	 * it, and an equal uri skips the stream info request.
	 */
	volatile String lastBad7Html;
	
	/**
	 * True when the list comes through the playlist manager (load, expand, save) instead of being
	 * built directly from resources; it decides whether onStop saves the list and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; onServiceConnected and refreshAdapter start track 0 when it is set and
	 * then clear it again.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained for a configuration change; the next onPause resets it.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Decides whether the refresh item stays in the options menu; true only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	/**
	 * True while the info dialog is on screen; the dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter. When the service already plays the same list,
	 * onServiceConnected replaces this with the service's own instance so current index and state
	 * are shared.
	 */
	private Playlist playlist;
	
	private PlaylistSource trackSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Primary toolbar colour reported by onToolbarSwatchReady; left unchanged when the report
	 * carries -1.
	 */
	private int toolbarSwatch;
	/**
	 * Replaced in onCreate by the theme colour while it still holds white.
	 */
	int defaultColor = Color.WHITE;
	
	// Used to pass state back from context menu selections to requestPermission callbacks
	private int pendingRequestCode = -1;
	/**
	 * -1 in both fields means no ringtone action is waiting; every path of the permission chain
	 * resets them when it finishes or is abandoned.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by setRepeatMode, so repeated taps on the repeat control replace the text
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

	private int defaultSeekPosition = -536870913;
	private int defaultTrackIndex = -536870913;

	/**
	 * serviceBound follows the audio connection; audioBindRequested blocks a second bindService
	 * call while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean audioBindRequested = false;

	/**
	 * Gate the ringtone, notification and alarm context actions; onContextItemSelected checks them
	 * before starting the permission chain.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the per-row Share entry and its handler; showShareAction decides whether
	 * the toolbar share item is kept and pinned to the action bar.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped by the blinker on each run, so the time label alternates between visible and
	 * invisible.
	 */
	private boolean labelVisible = false;	  		
	
	// Handler for UI runnables
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none. Whichever of
	 * onServiceConnected or refreshAdapter first has both a service and a playlist consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, the activity either adopts the service's playlist, when the service holds a
	 * non-empty copy of the same list, or gives the service its own list; it then refreshes cache
	 * statuses and starts any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through the reference carried by the binder; if that yields
			// null, the check below skips all playlist work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();			
			serviceBound = true;
			if ( (playlist != null) && (audioService != null) ) { 
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if ( (audioServicePlaylist != null) && (audioServicePlaylist.size() != 0) ) {
					// Adopting the service's instance means index changes the service makes while
					// playing show up in the adapter without copying.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Switch the activity's playlist to the audio service playlist
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service has no list, or an empty one, so it takes the activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				// Cache statuses depend on which item the service is currently playing, so they
				// are recomputed now that the service is known.
				cacheStateTask = new CacheStateTask();
				if (cacheStateTask != null) {
					cacheStateTask.execute();	
				}
				
				// Automatically launch playback when the service connects
				if (autoPlayTrack >= 0 ) {
					playEpisode(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending  = false;
				} else if (autoPlayPending) {
					playEpisode(0);
					autoPlayPending = false;
				}			
			}

			// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
			// go-to-current-track item now that audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();			
			cacheBound = true;
			// Switches the service to the shared cache file, then preloads this podcast's own
			// file; a LOADED broadcast naming either file makes AudioCacheServiceReceiver start
			// another CacheStateTask.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11957_cache.dat");
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter may not exist yet if the playlist has not arrived; in that case
			// refreshAdapter passes audioCacheService when it creates the adapter later.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			cacheStateTask = new CacheStateTask();
			if (cacheStateTask != null) {
				cacheStateTask.execute();	
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// On disconnect the adapter's cache source is removed, so rows stop querying a service
			// that is gone.
			cacheBound = false;
			trackSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((PlaylistSource) null);
			}
		}
	};

	// Blinks the current time label
	private BlinkTimer blinker = new BlinkTimer(new Runnable(){
		@Override
		public final void run() {			
			// The label is only toggled once it has been looked up elsewhere; before that each run
			// does nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = ! labelVisible;								
			} 
		}
	});
						
	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself every
	 * 1000 ms while the service reports playing. The loop ends when playback stops or when onStop
	 * clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public final void run() {
			if ( (audioService != null) ) {
				if ( (seekBar != null)) {
					int playPosition = audioService.getPosition();
					// A position of -1 is still handed to the seek bar, but the label shows 0:00
					// instead of a formatted time.
					if ( playPosition != -1 ) {
						seekBar.setProgress(playPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(playPosition));
						}
					} else {
						seekBar.setProgress(playPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);						
					}
				}
			}
		}
	};
	
	/**
	 * The pending fields are set first because the rationale dialog and the permission result
	 * arrive in later callbacks that only see those fields. If storage permission is already
	 * granted, the ringtone is set at once and the fields are cleared; otherwise a rationale
	 * dialog or a direct permission request follows, and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void requestWriteStoragePermission(final int requestCode, final int trackIndex) {
		// Permissions for Android 6+
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {  
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener () {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast11957.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									pendingRequestCode);
							break;
						// Negative, or any button other than positive, abandons the request, just
						// like cancelling the dialog.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}			
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}					
				});
				
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						requestCode);
			}
			// Returns with the pending fields still set, for onRequestPermissionsResult to read.
			return;
		} else {
			switch (requestCode) {
			case ACTION_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case ACTION_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ACTION_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to load Podcast11957_playlist.json, giving maxAge as
	 * MAX_AGE_MILLISECS; onCreate passes one day normally and 0 while the info dialog is being
	 * restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		// Load the list
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.action.LOAD", null, this, Podcast11957_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11957_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);  		
	}	
    
	/**
	 * With flags 0, PendingIntent.getService returns an existing PendingIntent whenever the
	 * request code and the intent's action, component and data match, keeping the old extras;
	 * callers therefore pass a fresh RequestCodes.next() value so each track's play intent keeps
	 * its own TRACK_INDEX.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist pl, int play_track, String name, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, pl, play_track, name), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a list is given, the manager's action prefix and an optional title. A nested
	 * PendingIntent that loads Podcast11957_playlist.json through the playlist manager lets
	 * whoever receives the play intent reload the list by itself.
	 */
	private static Intent buildPlayIntent(Context context, Playlist pl, int play_track, String name) {
		Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, 
				context, AudioService.class);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", play_track);  
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if ( pl != null ) {
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", pl.id); 
		}
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11957_PlaylistManager.getActionPrefix()); 
		// A null or empty name leaves the TITLE extra unset.
		if ( name != null && ! name.isEmpty() ) {
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", name);
		}

		// Tell the service how to load the playlist
		Intent load_intent = Podcast11957_PlaylistManager.createLoadIntent(context, "Podcast11957_playlist.json");

		// The load PendingIntent takes its own code from RequestCodes.next() for the same
		// reason as in buildPendingPlayIntent.
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", 
				PendingIntent.getService(
						context, RequestCodes.next(), load_intent, 0)
				);
		
		return playIntent;
	}

	/**
	 * Lower-cases the fixed prefix, so the result is always podcast_event.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	// Receiver for the audio service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {	     
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's list, so playback
			// started from another list never moves this seek bar or changes this title.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				// Every row is rebound so that the row for the current track picks up the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from SEEK_POSITION, 0 when absent; the time label is looked
				// up on first use because it may not have been found yet.
				if ( seekBar != null ) {
					int playPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(playPosition));
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// Shown in place of the track title through setTrackTitle, which also stores it in
				// statusText so it survives recreation.
				final String playbackError = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if ( playbackError != null) {
					setTrackTitle(playbackError);
				} 
			}
		}
	 }
	
	 // Receiver for the audio cache service broadcasts
	 public class AudioCacheServiceReceiver extends BroadcastReceiver {	     
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A change in any download's status redraws all rows.
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted uri belongs to this playlist; deletions
				// made from other lists stay silent.
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {					
					if ( playlist != null && playlist.indexOfUri(fromUri) != -1 ) {
						Toast.makeText(Podcast11957.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this screen uses (the shared audio_cache.dat and this
				// podcast's own file) trigger a fresh status pass and a redraw.
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || 
						filename.equals("Podcast11957_cache.dat"))) {
					cacheStateTask = new CacheStateTask();
					if (cacheStateTask != null) {
						cacheStateTask.execute();	
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return;
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Non-empty cache errors are shown to the user as a long toast.
				String error_message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if ( error_message != null && error_message.length() > 0) {
					Toast.makeText(Podcast11957.this, error_message, Toast.LENGTH_LONG).show();
				}
			}
		}
	 }

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		// With no service or no loaded list nothing happens. Playlist.getDefaults() runs before
		// comparing lists.
		if ( audioService != null && loadedPlaylist != null ) {
			// When the service holds no list, the comparison steps are skipped and the loaded list
			// is handed over directly below.
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if ( audioServicePlaylist != null) {
				Playlist.getDefaults();
				// An equal list needs no index remapping and only takes over the service's state;
				// a list for a different playlist leaves the service untouched, because of the
				// early return.
				if ( ! audioServicePlaylist.isEqualTo((Object) playlist) ) {
					if ( ! audioServicePlaylist.isSamePlaylist(loadedPlaylist) ) {
						return;
					}
					// Example: if the service list's index is 3 and item 3 is what the service is
					// playing, index 3 carries over. Otherwise the service's current item is
					// searched for in the loaded list, first as an item and then by uri, and a hit
					// at 5 makes 5 current; no current item gives -1.
					int currentTrack = audioServicePlaylist.getCurrentIndex();
					if ( currentTrack == -1 
							|| ! AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), 
									audioService.getCurrentItem()) ) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if ( audioServiceItem != null ) {
							currentTrack = loadedPlaylist.indexOf(audioServiceItem);
							if ( currentTrack == -1 ) {
								currentTrack = loadedPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An invalid index, including -1, leaves the loaded list's own current index
					// as it was.
					if ( loadedPlaylist.isValidIndex(currentTrack) ) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the service's playback state so the reloaded rows show the playing or
				// paused track correctly.
				loadedPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if ( view == null ) return;
		switch (view.getId()) {
		// The service is given this list first, so Play always plays from it, starting at its
		// current index, or at track 0 when no list is loaded.
		case R.id.play:
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			// Pause and stop go to the service no matter which list it is playing.
			if ( audioService != null ) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case R.id.stop:
			if ( audioService != null ) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case R.id.prev:
			// If the service plays this list it moves to the previous track itself; otherwise only
			// the local cursor moves and the rows redraw, and nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
			}
			break;
		case R.id.next:
			// Same as previous: the service advances when it plays this list, otherwise only the
			// local cursor moves, with MANUAL as the reason.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.moveToNext(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
			}
			break;
		case R.id.indicator_shuffle:
			if ( currentShuffleMode() == ShuffleMode.SEQUENTIAL ) {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				this.getString(R.string.audio_shuffle_is_on);
			} else {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				this.getString(R.string.audio_shuffle_is_off);
			}
			break;
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode; with no list the cycle starts from OFF, so the first tap selects ONE_TRACK.
			RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
			switch(repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Requires a connected service and a loaded list, and then lets isSamePlaylist decide whether
	 * the service's list is this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				);
	}

	/**
	 * From API 23 the write-settings grant must be checked at run time with
	 * Settings.System.canWrite; on earlier versions there is no such check and this returns true.
	 */
	private boolean canWriteSettings() {
		return  ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}
	
	/**
	 * Only a reported PHONE_TYPE_NONE counts as no telephony; when no TelephonyManager is
	 * available the device is assumed to have telephony. setRingtone uses this to refuse setting a
	 * phone ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager =
		        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}
	
	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's loaded list and pass it to
	 * the service; LOADED also saves it back to file. NOT_LOADED starts an expansion from
	 * resources, and EXPANDED or an ERROR_EXPANDING status hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) { 
				// Computed before the playlist field is replaced, so it compares against the old
				// list; a service holding no list at all counts as playing this one.
				boolean isPlayingThisPlaylist = audioService != null 
						&& ( audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSamePlaylist(playlist) );
				
				// Every load resets repeat to OFF and shuffle to currentShuffleMode, whatever the
				// stored list contained.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist service_playlist = Podcast11957_PlaylistManager.getLoadedPlaylist();

				if ( service_playlist != null ) { 
					playlist = service_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first carries the service's current track and state into the new
					// list; only then is the adapter redrawn.
					syncPlaylistWithService(playlist);
					refreshAdapter();
					savePlaylist();
					// The service gets the new instance whenever it was on the old version of this
					// list or had none, even if syncPlaylistWithService returned early.
					if ( isPlayingThisPlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ( "com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) { 
				// No usable saved list, so a new one is built from the resource arrays.
				expandPlaylist();
			} else if ( "com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) { 
				boolean isPlayingThisPlaylist = audioService != null 
						&& ( audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSamePlaylist(playlist) );
				
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist service_playlist = Podcast11957_PlaylistManager.getLoadedPlaylist();

				if ( service_playlist != null ) { 
					playlist = service_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if ( isPlayingThisPlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when the manager had no list to hand over.
				hideRefreshSpinner();
			} else if ( "com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {  

			} else if ( "com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String status_text = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if ( status_text != null ) {
					// Enum valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(status_text);
					switch (status) {
					case ERROR_EXPANDING:
						// Hide the spinner if there was no playlist to display.
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11957_activity_title);
	}

	/**
	 * From API 23 write-settings access cannot be asked for with requestPermissions; the positive
	 * button instead opens the system screen for this package with request code 50, and
	 * onActivityResult continues to the storage step when the user returns.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener () {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}			
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}					
		});
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int v) {
		if ( playlist == null || ! playlist.isValidIndex(v) ) {
			return;
		}
		AudioItem item = playlist.getItem(v);
		if (item != null) {			
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
			
		if (audioCacheService != null) {
			// True only when the service plays this list and this row is that list's current
			// index.
			boolean isPlayingItem = ( (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(v) );

			if (item != null && item.isRemote() && ! item.isLocalFile() && ! audioCacheService.isFileCached(item.uri)) {
				if (downloadEnabled) {
					CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
					// Example: a status of STREAMING still allows a plain Download, but the check
					// below keeps Download-and-play off the menu for that track.
					boolean canDownload = cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
							&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
							menu.add(ACTION_DOWNLOAD_AND_PLAY, v, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(ACTION_DOWNLOAD, v, 0, R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING) {
					menu.add(ACTION_CANCEL_DOWNLOAD, v, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
				// Stream is offered unless the track is already streaming, downloading, downloaded
				// or playing.
				boolean canStream = cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING
						&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
				if (canStream) {
					menu.add(ACTION_STREAM, v, 0, R.string.audio_context_menu_stream);
				}
				
				// Playback state
				if (isPlayingItem && audioService.isPlaying()) {
					menu.add(ACTION_PAUSE, v, 0, R.string.audio_context_menu_pause);						
				}
				if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(ACTION_STOP, v, 0, R.string.audio_context_menu_stop);				
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(ACTION_REWIND, v, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
					menu.add(ACTION_REWIND, v, 0, R.string.audio_context_menu_rewind);				
				}
			} else {
				// Local or cached branch: the state comes from the playlist rather than the
				// service. Play is offered unless this row is playing, and Pause while it is
				// Playing or Preparing.
				PlaybackState playbackState = playlist.state;
				if (! isPlayingItem || playbackState != PlaybackState.Playing) {
					menu.add(ACTION_PLAY, v, 0, R.string.audio_context_menu_play);		
				}
				if (isPlayingItem) {
					if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)) {
						menu.add(ACTION_PAUSE, v, 0, R.string.audio_context_menu_pause);			
					}
					if (playbackState != PlaybackState.Stopped) {
						menu.add(ACTION_STOP, v, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(ACTION_REWIND, v, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
					menu.add(ACTION_REWIND, v, 0, R.string.audio_context_menu_rewind);
				}
				
				// Delete
				if (item != null && audioCacheService.isFileCached(item.uri)) {
					menu.add(ACTION_DELETE, v, 0, R.string.audio_context_menu_delete); 
				}
			}
		}
		if (shareEnabled) {
			menu.add(ACTION_SHARE, v, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track indexes set in onCreateItemContextMenu, so -1 means the entry came from
		// some other menu.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id names the action and the item id is the row index, both as set in
		// onCreateItemContextMenu.
		int groupId = item.getGroupId();
		if (groupId == ACTION_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		case ACTION_SET_RINGTONE:
			// Each ringtone type runs through the same chain: the write-settings grant first when
			// it is missing, then storage permission, then setRingtone.
			if (canSetRingtone) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(ACTION_SET_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(ACTION_SET_RINGTONE, itemId);
				}
			}
			break;
		case ACTION_SET_NOTIFICATION:
			if (canSetNotification) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(ACTION_SET_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, itemId);
				}
			}
			break;
		case ACTION_SET_ALARM:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					requestWriteStoragePermission(ACTION_SET_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(ACTION_SET_ALARM, itemId);
				}
			}
			break;
		case ACTION_SHARE:
			if (shareEnabled) {
				Intent share_intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// describeTrack puts the title, details and uri into the listening_to
						// text; the fallback names the app instead.
						String descriptionText = describeTrack(audioItem);
						if (descriptionText.length() == 0) {
							descriptionText = getString(R.string.listening_to, 
									ActivityUtils.getAppName(this, defaultColor));
						}
						share_intent = new Intent(Intent.ACTION_SEND);
						share_intent.setType("text/plain");
						share_intent.putExtra(Intent.EXTRA_TEXT, descriptionText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share_intent != null) {
					startActivity(share_intent);
				}
			}
			break;
		case ACTION_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				// Only remote, non-live tracks can be downloaded. A fresh request code keeps this
				// play intent apart from other tracks' intents; a bound cache service gets a
				// direct call, otherwise a DOWNLOAD intent carries AUTOPLAY and the PendingIntent
				// so the cache service can start playback itself.
				if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = buildPendingPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
					if (playIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case ACTION_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
					// Same fallback as download-and-play, but with AUTOPLAY false and no play
					// intent.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.startDownload(audioItem.uri, false);
					}
				}
			}
			break;
		case ACTION_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case ACTION_STREAM:
		// Stream and Play share playEpisode, which makes the row current, starts the service and
		// passes any saved resume position.
		case ACTION_PLAY:
			playEpisode(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case ACTION_PAUSE:
			// Pause and Stop act only when this row is the current track of the list the service
			// is playing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case ACTION_STOP:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case ACTION_REWIND:
			// For the current row the service seeks to 0 and the saved position is zeroed; for any
			// other row only the saved position is zeroed. Rows redraw only when one of these
			// happened.
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case ACTION_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Without a bound cache service the deletion is sent as a DELETE intent; the
					// DELETED broadcast later shows the toast.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCached(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstance) {		
		super.onCreate(savedInstance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11957_activity_title);

		// Set up the recyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if ( defaultColor == Color.WHITE) {
			defaultColor = ActivityUtils.getThemeColor(this);
		}

		// Whether the track info dialog was showing or being prepared
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was showing or a metadata fetch was
		// running; it later makes loadPlaylist use a maximum age of 0 instead of one day.
		if ( savedInstance != null) {
			trackInfoPending = savedInstance.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			
			lastBad7Html = savedInstance.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
			if ( pendingTrackItem != null ) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			trackInfoYear = savedInstance.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstance.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstance.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			
			// The spinner request and the refresh flag are restored so onCreateOptionsMenu can
			// replay them.
			refreshSpinnerActive = savedInstance.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstance.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
			
		final Intent intent = getIntent();
		// Autoplay is read only on first creation, so recreating the activity, for example on
		// rotation, does not start the track again.
		if ( intent != null && savedInstance == null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);			
		}		
		autoPlayPending = false;
		
		// Load the list
		if ( ! Podcast11957_PlaylistManager.isLoadingOrExpanding(this) ) {
			// When the manager is idle, an expandable list is loaded through it, while any other
			// list is built right away from the four resource arrays with a fixed id, MANUAL
			// expand mode and repeat OFF.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11957_track_types,
					R.array.Podcast11957_track_files);
			if ( playlistExpandable ) {
				needsRefresh = true;
				loadPlaylist(! showingTrackInfo && ! trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Podcast11957/podcast_playlist_12";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Podcast11957_track_files,
						R.array.Podcast11957_track_titles,
						R.array.Podcast11957_track_descriptions,
						R.array.Podcast11957_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11957_Episode";
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			if ( savedInstance == null ) {
				// After recreation these flags already came from the bundle, so they are only
				// computed on first creation; a manager still expanding brings the spinner back.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11957_track_types,
						R.array.Podcast11957_track_files);
			}
			if ( Podcast11957_PlaylistManager.isExpanding(this) ) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the fetch keeps its listener from showing a dialog on a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Puts a list built only from id and modes into the manager's loaded-playlist slot, then sends
	 * EXPAND with the resource array ids and the same json file name and SAVE_AFTER_EXPANDING
	 * true, so the result is written where loadPlaylist reads it. The expanded list returns as
	 * PLAYLIST_EXPANDED; the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent scanIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.action.EXPAND", null, 
				this.getApplicationContext(), Podcast11957_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Podcast11957/podcast_playlist_12";
		playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.detailActivityClassName = Podcast11957_Episode.class.getCanonicalName();
		Podcast11957_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		
		scanIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Podcast11957_track_files);
		scanIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11957_track_titles);
		scanIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11957_track_descriptions);
		scanIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11957_track_types);
		scanIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11957_playlist.json");
		scanIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); 
		startService(scanIntent);
		showRefreshSpinner();
	}	

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is saved on every pause, and refreshAdapter scrolls back to
		// it.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			if ( showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						title.setText(getString(R.string.track_has_no_title));
					} else {
						title.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}	
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its
						// content; otherwise the saved offset could not be reached yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}	
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;	
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = this.pendingTrackItem;
			if ( item != null ) {
				// For live streams, a uri that differs from lastBad7Html starts a stream info
				// request; an equal uri shows the dialog at once with empty stream info.
				if ( item.type.isLiveStream() ) {
					if ( isNewBadHtml(item.uri) ) {
						this.pendingTrackItem = item;
						StreamInfoTask shoutcastInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}
						});
						metadataTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingTrackItem = item;
				// Shared by the asset and uri tasks: an empty metadata title falls back to the
				// track title, and the description comes from the playlist item rather than the
				// file.
				TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				// Asset paths are prefixed with the playlist folder when one is set, for example
				// folder a and uri b.mp3 give a/b.mp3. When the asset cannot be opened, the dialog
				// still appears, showing only the track title.
				if ( item.isAsset() ) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
					metadataTask = assetInfoTask;
					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String assetPath = (folder != null && ! "".equals(folder)) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						this.pendingTrackItem = null;
						if ( uiHandler != null ) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
					}
					return;
				}
				MetadataTask urlMetadataTask = new MetadataTask(metadataListener);
				metadataTask = urlMetadataTask;
				urlMetadataTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed in
			// a post that runs after this prepare callback returns.
			if ( uiHandler != null ) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACTION_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ACTION_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ACTION_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}	
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	// Brings the cache status of the playlist items up to date
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		public CacheStateTask() {}

    	@Override
	    protected final Boolean doInBackground(Void... units) {
    		// Reads the service field once, so onStop clearing it during the run does not break
    		// the loop.
    		final AudioCacheService audioCacheService = Podcast11957.this.audioCacheService;
    		boolean needsResort = false;
    		if ( playlist != null && audioCacheService != null) {
    			// With storage unavailable, every autoSave entry counts as missing its file.
    			boolean cacheFiles = StorageUtils.isStorageAvailable();
    			boolean autoDownload = StorageUtils.isDownloadQueueEnabled();
    			String uri;
    			if ( audioService != null ) { 
    				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    				// When another list is playing, a placeholder item stands in for the current
    				// item, so no row here is treated as playing.
    				AudioItem audioServiceItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
    				boolean isPlaying;

    				int size = playlist.size();
    				// isCancelled is checked for each item, so the cancel in onStop ends the pass
    				// early.
    				for (int i=0; (i<size && ! isCancelled()); i++) {
    					AudioItem audioItem = playlist.getItem(i);
    					if ( audioItem != null ) {
	    					uri = audioItem.uri;
	    					isPlaying = audioItem.isSameAs(audioServiceItem);
	    					CacheStatus cacheStatus;
	    					if ( audioCacheService.hasItem(uri) ) {
	    						CacheItem item = audioCacheService.getCacheItem(uri);
	    						// Reconciles entries with the files on disk: an autoSave entry
	    						// whose file is gone loses autoSave, while a DOWNLOADED entry
	    						// gains autoSave when its file exists and drops to NONE when it
	    						// does not.
	    						if ( item.autoSave ) {
	    							boolean fileCached = cacheFiles && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());	   
	    							if ( ! fileCached ) {
		    							audioCacheService.setAutoSave(uri, false);
		    							needsResort = true;
		    						}
	    						} else if (  item.status == CacheStatus.DOWNLOADED ) {
	    							boolean fileCached = cacheFiles && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());	    							
	    							if (  fileCached) {	    								
		    								audioCacheService.setAutoSave(uri, true);
		    						} else {
		    							audioCacheService.setStatus(uri, CacheStatus.NONE);
		    						}
	    							needsResort = true;
	    						}
	    						
	    						cacheStatus = item.status;
	    						// With the download queue enabled, queued remote non-live items
	    						// start downloading; a PLAYING or STREAMING status left on an item
	    						// that is not being played becomes STOPPED.
	    						if (autoDownload && (cacheStatus == CacheStatus.QUEUED) ) {
	    							if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
	    								audioCacheService.startDownload(audioItem.uri, false);
	    							}
	    						} else if (((cacheStatus == CacheStatus.PLAYING) || (cacheStatus == CacheStatus.STREAMING)) && !(samePlaylist && isPlaying)) {
	    								audioCacheService.setStatus(uri, CacheStatus.STOPPED);
	    								needsResort = true;									
	    						}		    						
	    					}
	    					// The item the service is playing gets its status from the service:
	    					// STREAMING or PLAYING while playing, PAUSED while paused.
	    					if (samePlaylist && isPlaying) {
	    						if (audioService.isPlaying()) {
	    							if (audioService.isStreaming()) {
	    								cacheStatus = CacheStatus.STREAMING;
	    							} else {
	    								cacheStatus = CacheStatus.PLAYING;
	    							}
	    							audioCacheService.setStatus(uri, cacheStatus);
		    						needsResort = true;
	    						} else if (audioService.isPaused()) {
	    							audioCacheService.setStatus(uri, CacheStatus.PAUSED);
		    						needsResort = true;	    								    							
	    						}
	    					}
    					}
    				}
    				
    			} else {
    				
    				// Without an audio service only the file checks run.
    				int size = playlist.size();
    				for (int i=0; (i<size && ! isCancelled()); i++) {
    					AudioItem audioItem = playlist.getItem(i);
    					if ( audioItem != null ) {
	    					uri = audioItem.uri;
	    					if ( audioCacheService.hasItem(uri) ) {
	    						CacheItem item = audioCacheService.getCacheItem(uri);
	    						if ( item.autoSave ) {
	    							boolean fileCached = cacheFiles && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());	   
	    							if ( ! fileCached ) {
		    							audioCacheService.setAutoSave(uri, false);
		    							needsResort = true;
		    						}
	    						} else if (  item.status == CacheStatus.DOWNLOADED ) {
	    							boolean fileCached = cacheFiles && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());	    							
	    							if (  fileCached) {	    								
		    								audioCacheService.setAutoSave(uri, true);
		    						} else {
		    							audioCacheService.setStatus(uri, CacheStatus.NONE);
		    						}
	    							needsResort = true;
	    						}
	    					}
    					}
    				}
    			}
    		} else if (playlist != null) {
    			AudioCacheService service = audioCacheService;
    		}
    		return needsResort;
    	}

    	@Override
		protected final void onCancelled() {}
    	
    	@Override
		protected final void onPostExecute(Boolean result) {	    	  		
    		// Rows redraw only when the pass was not cancelled and changed something.
    		if ( ! isCancelled() && result && recyclerView != null ) {
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}	
    		}
		}
    }
    	    
	@Override
	public void onResume() {		
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as retained for a configuration change; the next onPause resets the
		// flag.
		configChanging = true;  
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if ( pendingTrackItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBad7Html);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the dialog is showing; the remaining keys
		// mirror those read in onCreate.
		if ( showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needsRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);		

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Both flags guard the bind, so a repeated onStart before the connection arrives does not
		// bind twice.
		if ( (! serviceBound) && (! audioBindRequested) ) {
			audioBindRequested = true;
			Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ( (! cacheBound) && ( ! cacheBindRequested) ) {
			cacheBindRequested = true;
			// The cache service is started as well as bound, so unbinding in onStop does not by
			// itself end it.
			Intent cacheServiceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent); 
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11957_cache.dat");
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so every start registers it exactly once.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheReceiver != null ) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}				
	}
	
	/**
	 * Stores the text in statusText before showing it; the view is looked up again whenever
	 * playEpisode or onStop has dropped it.
	 */
	private void setTrackTitle(String initTitle) {
		statusText = initTitle;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(initTitle);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if ( (playlistExpandable) 
				&& ! Podcast11957_PlaylistManager.isSavingOrExpanding(this) 
				) 
		{
			savePlaylist();
		}		
	
		if ( cacheStateTask != null ) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		if ( serviceBound ) {			
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioBindRequested = false;
		}
		
		// Remove references to everything used in the recyclerview adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((PlaylistSource) null);
		}
		
		AudioCacheService.requestSave(this, audioCacheService);
		
		if ( cacheBound ) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}		

		// Dropping seekBar also ends the progressUpdater loop at its next run.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {		
		// -1 means no colour was found, and the previous swatch is kept.
		if (primaryColor != -1) {
			toolbarSwatch = primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// Handle selection of an item in the list
	@Override
	public final void onEpisodeClick(int v) {
		// A negative row is ignored. The list is placed in the manager's static slot so the
		// episode screen reads this same instance; an ad is offered first and AdLoadCallback then
		// starts the screen.
		if ( v < 0 ) return;
		
		Intent intent = new Intent(this, Podcast11957_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", v);
		Podcast11957_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}
	
	/**
	 * The row becomes current even without a service. Playback needs both the adapter's item and a
	 * service: the service gets this list, and a saved cache position of 0 or more goes along as
	 * SEEK_TO, while -1 sends none. Without a binding the play intent is also bound.
	 */
	private void playEpisode(final int play_track) {

		if ( playlist != null ) {
			playlist.setCurrentIndex(play_track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(play_track) : null;
		if ( (item != null) && (audioService != null) ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// Play the selected track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", play_track);  
			if ( audioCacheService != null ) {
				int position = audioCacheService.getCacheIndex(item.uri);
				if ( position >= 0 ) {
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
				}
			}
			startService(playIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if ( ! serviceBound ) {
				audioBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);		
			}
		}
	}
	
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other type.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String label;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return label;
	}
	
	/**
	 * Needs mounted external storage, a loaded list and a valid row. Live streams are refused, and
	 * phone ringtones are refused on devices without telephony; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if ( isExternalStorageMounted() ) {
			if (playlist != null) {
				AudioItem ringtoneItem = null;

				if ( playlist.isValidIndex(trackIndex)) {
					ringtoneItem = playlist.getItem(trackIndex);
				}

				if ( ringtoneItem != null ) {
					if (ringtoneItem.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent set_intent = new Intent(this, SetRingtoneService.class);
						set_intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
						set_intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						set_intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(set_intent);
					}

				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {	     
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	
	// Helpers for preferences
	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if ( shuffleMode == null ) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode =  audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	} 
	
	/**
	 * Applies the mode to the service and the list, stores its name with commit, which writes
	 * synchronously, and shows the message in the reused toast; the menu path passes null and gets
	 * no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences settings = getSharedPreferences(PLAYER_SETTINGS, MODE_PRIVATE);
		if (settings != null){
			SharedPreferences.Editor privateEditor = settings.edit();
			if ( privateEditor != null ) {
				privateEditor.putString( "REPEAT_MODE", repeatMode.name() );
				privateEditor.commit();
			}
		}
		
		if ( msg != null && msg.length() > 0) {
			if (toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);  

		if (showShareAction ) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
			    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}	
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if ( needsRefresh ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {		
		// Stop goes to the service whatever it is playing and always counts as handled.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		// Opens the episode screen for the current track when the service plays this list; the
		// break inside the block skips the no_current_track toast.
		case R.id.goto_current_track:
			handled = true;
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && trackIndex != -1) {
					Intent intent = new Intent(this, Podcast11957_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast11957_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt, so refreshAdapter can
			// return to it.
			saveScrollPosition();  
			expandPlaylist();			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
	
		case R.id.share: {
			String descriptionText = "";
			// With an active service, the now-playing text and the current item's uri are shared;
			// otherwise the playlist's current track is described, and with neither, the app name
			// is used.
			if ((audioService != null) && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && 
						! nowPlaying.equals(this.getString(R.string.no_track))) {
						descriptionText = this.getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {					
					if (descriptionText.length() > 0)  descriptionText += " ";
					descriptionText += audioItem.uri;
				}				
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				descriptionText = describeTrack(playlist.getCurrentItem());
			}
			if (descriptionText.length() == 0) {
				descriptionText = this.getString(R.string.listening_to, 
						ActivityUtils.getAppName(this, defaultColor));
			}
			Intent share_intent = new Intent(Intent.ACTION_SEND);
			share_intent.setType("text/plain");
			share_intent.putExtra(Intent.EXTRA_TEXT, descriptionText);
			startActivity(share_intent);
			handled = true;
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = false;
		MenuItem gotoEpisodeItem;
		gotoEpisodeItem = menu.findItem(R.id.goto_current_track);
        if (gotoEpisodeItem != null) {
        	boolean isPlayingThisPlaylist = false;
        	int currentTrack = -1;
        	if (playlist != null && audioService != null) {
        		isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		currentTrack = playlist.getCurrentIndex();
        	}
	    	gotoEpisodeItem.setVisible(isPlayingThisPlaylist && currentTrack != -1);	
        }
		prepared = super.onPrepareOptionsMenu(menu);
		
		return prepared;
	}

	/**
	 * Reads listIndex from this activity's private preferences, 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		// Restore scroll position using the Shared Preferences
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int savedIndex = preferences.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}		
	}

	/**
	 * The manager reads the list from its static slot, so setLoadedPlaylist must run before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11957.PlaylistManager.action.SAVE", 
				null, this, Podcast11957_PlaylistManager.class);
		saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", 
				"Podcast11957_playlist.json");
		Podcast11957_PlaylistManager.setLoadedPlaylist(playlist);
		this.startService(saveIntent);  
	}

	/**
	 * NO_POSITION, for example when no row is fully visible, is stored as 0. The list's state name
	 * and current index are saved alongside.
	 */
	private void saveScrollPosition() {
		// Save scroll position using the Shared Preferences
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
		        listIndex = 0;
		    }
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if ( playlistExpandable ) {
			AdLoader.onActivityRestart();
			
			PlaylistStatus playlistStatus = Podcast11957_PlaylistManager.getStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/**
	 * The first call creates the adapter, possibly with a null cache source; later calls swap in
	 * the list. After restoring the scroll, a pending autoplay starts only when the service is
	 * active, or paused on another list; autoPlayTrack is cleared even when nothing was played.
	 */
	private void refreshAdapter() {
		if ( this.recyclerView == null ) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
					playlist, audioCacheService, R.layout.podcast_list_row_podcast11957));
		} else {			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
				
		if ( playlist != null && audioService != null ) {
			if (autoPlayTrack >= 0 ) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive()
						|| ((audioService.isPaused()) && ! (isPlayingThisPlaylist))) {
					playEpisode(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if ( ! autoPlayPending) {
				// Nothing is pending, so the flags stay as they are.
				return;
			} else {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() 
						|| ((audioService.isPaused()) && ! (isPlayingThisPlaylist))) {
					playEpisode(0);
				} 
			}
			autoPlayPending = false;
		}		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch(dialogId) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public final void onCancel(DialogInterface dialog) {
					if ( metadataTask != null ) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}
		
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		// Returning from the write settings screen
		if ( requestCode == 50 ) {
			// Back from the write-settings screen: if the grant is now present and an action is
			// still pending, the chain continues with storage permission; otherwise the pending
			// action is dropped.
			if ( canWriteSettings() ) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}	
		
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String permission_request, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permission_request)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Before the menu exists there is no item to expand, so the request is only remembered and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if ( refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		} else {
			refreshSpinnerActive = true;
		}
	}
	
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	/**
	 * Clears the fetch state, then posts the dialog work to uiHandler. For live streams the song
	 * title follows the track title after a blank line, and the status text lists online or
	 * offline, current and unique listeners, peak, maximum and bitrate; artist, album and year are
	 * blanked.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingTrackItem = null;

		if ( uiHandler != null ) {
			uiHandler.post(new Runnable(){
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if ( shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty() ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if ( shoutcastInfo.getSongTitle().length() > 0 ) {					
							trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + newline +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + newline +
								getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + newline +
								getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));					
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Example: title T, album A, artist B and no date give "T (A, B) uri"; without an album,
	 * artist and date are joined the same way, and a date alone gives "T (date)". Dates are parsed
	 * by DateParser and shown in abbreviated form, and a missing title leaves just the uri. The
	 * result always goes through listening_to.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String descriptionText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String displayDate = audioItem.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDisplayDate = (displayDate != null && displayDate.length() > 0);
				if (hasAlbum || hasArtist || hasDisplayDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDisplayDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(displayDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasDisplayDate) {
								title += ", " + DateUtils.formatDateTime(this, DateParser.parse(displayDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasDisplayDate) {
								title += DateUtils.formatDateTime(this, DateParser.parse(displayDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}

				if (title.length() > 0) {
					descriptionText = title + " ";
				}
				descriptionText += audioItem.uri;
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				descriptionText = audioItem.uri;				 
			}
		}
		return getString(R.string.listening_to, descriptionText);
	}

	// Whether the uri differs from the last page that could not be parsed
	private boolean isNewBadHtml(final String uri) {
		// A null uri is never new; while lastBad7Html is null, any non-null uri counts as new.
		boolean isNew = false;
		if ( uri != null ) {
			if ( ! uri.equals(lastBad7Html) ) {
				isNew = true;
			}
		}
		return isNew;
	}

	@Override
	public String[] getParentClassNamesArray() {		
		// Parent class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		return navChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
