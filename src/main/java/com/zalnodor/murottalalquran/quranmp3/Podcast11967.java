package com.zalnodor.murottalalquran.quranmp3;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the podcast's episodes and controls their playback, downloads and ringtone settings.
 */
public class Podcast11967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the saved playlist file, given to the playlist manager for load, save and expand
	 * requests and wrapped into the load PendingIntent inside each play intent, so all of these
	 * refer to the same stored list.
	 */
	private static final String PLAYLIST_FILENAME		= "Podcast11967_playlist.json";
	
	/**
	 * Cache index files: on bind and on each later onStart the primary file is made current in the
	 * cache service and the secondary one is only preloaded; a LOADED broadcast naming either file
	 * starts a new cache sync.
	 */
	private static final String PRIMARY_CACHE_FILE 		= "audio_cache.dat";
	private static final String SECONDARY_CACHE_FILE	= "Podcast11967_cache.dat";

	// Activity state save keys
	private static final String GETTING_TRACK_INFO 		= "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml, the value that hasNewTrackInfo compares a stream item's URI
	 * against before it decides whether to fetch stream details again.
	 */
	private static final String LAST_BAD_7_HTML 		= "LastBad7Html";
	private static final String SHOWING_TRACK_INFO 		= "ShowingTrackInfo";
	/**
	 * Stores progressActive, so that a refresh spinner requested before recreation is shown again
	 * once the new options menu exists.
	 */
	private static final String START_PROGRESS 			= "StartProgressWhenActionReady";
	private static final String NEED_REFRESH 			= "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE		= "PlaylistIsExpandable";
	private static final String TRACK_INFO_TITLE		= "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST 		= "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM 		= "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR 		= "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST 	= "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION 	= "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y 	= "TrackInfoScrollY";
	private static final String STATUS_TEXT 			= "StatusText";

	// Constants for the requestPermissions request codes
	private static final int REQUEST_SAVE_RINGTONE		= 1;
	/**
	 * Permission request codes; the same value is kept in pendingRequestCode, and
	 * onRequestPermissionsResult maps each one back to a RingtoneManager type for setAsRingtone.
	 */
	private static final int REQUEST_SAVE_NOTIFY_SOUND 	= 2;
	private static final int REQUEST_SAVE_ALARM_SOUND	= 3;

	// Request code for the write settings screen
	private static final int REQUEST_WRITE_SETTINGS		= 50;

	// Context menu group ids
	private static final int CONTEXT_GROUP_SET_RINGTONE				= 1;
	/**
	 * Group ids let onContextItemSelected decide the action, while the menu item id carries the
	 * playlist index of the pressed row, so each group id must be distinct but item ids can repeat
	 * across groups.
	 */
	private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND	= 2;
	private static final int CONTEXT_GROUP_SET_ALARM_SOUND			= 3;
	private static final int CONTEXT_GROUP_SHARE					= 4;
	private static final int CONTEXT_GROUP_GET_INFO					= 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY		= 11;
	private static final int CONTEXT_GROUP_DOWNLOAD					= 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD			= 13;
	private static final int CONTEXT_GROUP_STREAM					= 14;
	private static final int CONTEXT_GROUP_PLAY						= 15;
	private static final int CONTEXT_GROUP_PAUSE					= 16;
	private static final int CONTEXT_GROUP_STOP						= 17;
	private static final int CONTEXT_GROUP_RESUME_FROM_BEGINNING	= 18;
	private static final int CONTEXT_GROUP_DELETE_FILE				= 19;

	// ID for track info dialog
	private final static int DIALOG_TRACK_INFO			= 2;
	/**
	 * Managed dialog ids: showing the progress dialog is what starts the info fetch in
	 * onPrepareDialog, and the info dialog is shown once that fetch reports back.
	 */
	private final static int DIALOG_TRACK_INFO_PROGRESS	= 3;

	/**
	 * Extra key under which the track index is passed to Podcast11967_Episode from both
	 * onEpisodeClick and the go-to-current-track menu action.
	 */
	private final static String TRACK_INDEX_EXTRA		= "TRACK_INDEX";

	/**
	 * Static, so the value is shared by every instance of this screen; it only gates the Download
	 * and Download-and-play entries of the context menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared helper consulted by isParentReachable to decide whether up-navigation has a parent
	 * screen.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Last text passed to setTrackTitle; it is saved in onSaveInstanceState and reapplied in
	 * onCreate so the title line survives recreation.
	 */
	private String statusText;
	
	private View trackInfoView;
	
	/**
	 * Text shown by the track info dialog: written by the info callbacks, read in onPrepareDialog
	 * and persisted in onSaveInstanceState so a recreated dialog shows the same content and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; while it is non-null a fetch is in progress, and it is
	 * parcelled into the saved state so a recreated activity treats the info dialog as still
	 * pending.
	 */
	AudioItem pendingTrackInfoItem;		
	/**
	 * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it with interruption.
	 */
	TrackInfoTask trackInfoTask;				
	/**
	 * Declared volatile so a write made on one thread is seen by reads on another; hasNewTrackInfo
	 * treats a URI equal to this value as having nothing new.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * decides whether the list is reloaded in onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	/**
	 * Set when the refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu checks it and shows the spinner then.
	 */
	private boolean progressActive;
	/**
	 * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, connecting to the audio service or setting up the adapter plays track 0; each of
	 * those paths clears it, and onCreate resets it to false.
	 */
	private boolean startFromBeginning;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action whose expanded action view serves as the loading spinner; null until the menu
	 * is created or when the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private PlaylistSource playlistSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	private int toolbarColor;
	private int savedFlagsPrimary = -536870913;
	private int savedFlagsSecondary = -536870913;

	/**
	 * audioBound is true only between onServiceConnected and the next unbind or disconnect;
	 * audioBindRequested stops onStart from issuing a second bindService while a bind is still
	 * pending.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Same pair of flags for the cache service; onStop resets both after unbinding so that the
	 * next onStart binds again.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Reached through the binder's serviceReference; it is null before the connection completes
	 * and after onDestroy, so the methods below check it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService cacheService;

	private LocalBroadcastManager localBroadcastManager;

	private boolean ringtoneSetEnabled = false;
	private boolean notificationSetEnabled = false;
	private boolean alarmSetEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleBlinkVisible = false;

	int themeId = -1;
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	private int displayRotation = -1;
	
	/**
	 * Default play mode, read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	private CacheSyncTask cacheSyncTask;

	private Toast toast = null;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, where -1 means none; whichever
	 * of the service connection or adapter setup acts on it first resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created while the activity is being constructed, so it posts to the thread that built the
	 * activity; the info callbacks use it to apply their results on that thread.
	 */
	private final Handler handler = new Handler();

	// Defines callbacks for audio service binding, passed to bindService()
	private ServiceConnection audioConnection = new ServiceConnection() {

		// When the service already holds a non-empty list with the same id, the activity adopts
		// that instance, keeping its current index and state. When the service holds no list or an
		// empty one, the activity's list is handed over. A different non-empty list in the service
		// is left in place. After that, a cache sync runs and any pending auto-play or
		// start-from-beginning request is carried out.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the binder is a ServiceBinder whose reference still points at a
			// live AudioService.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			audioBound = true;

			if( playlist != null && audioService != null ) {
				Playlist existingPlaylist = audioService.getPlaylist();

				if( existingPlaylist != null && existingPlaylist.size() != 0 ) {
					if( playlist.isSamePlaylist(existingPlaylist) ) {	// Playlist is already in the service
						// After this assignment the activity and the service share one Playlist
						// object, so index changes made through either reference are seen by both.
						playlist = existingPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// A sync also runs on cache connect; CacheSyncTask takes its player-aware branch
				// only when audioService is set, so the sync started by whichever service connects
				// second covers both.
				cacheSyncTask = new CacheSyncTask();
				if( cacheSyncTask != null ) {
					cacheSyncTask.execute();
				}

				// autoPlayTrack takes precedence over startFromBeginning, and both are cleared so
				// setupRecyclerAdapter will not start playback a second time.
				if( autoPlayTrack >= 0 ) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				} else if( startFromBeginning ) {
					playTrack(0);
					startFromBeginning = false;
				}
			}
			
			// Rebuilding the menu lets onPrepareOptionsMenu recompute the go-to-current-track item
			// now that the service's playlist is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// On cache connect, the primary index file is made current and the secondary one is
		// preloaded, the service is activated if it already plays this list, the adapter gets the
		// cache as its status source, and a sync starts.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.switchFile(PRIMARY_CACHE_FILE);
			cacheService.preloadFile(SECONDARY_CACHE_FILE);

			if( audioService != null ) {
				if( playlist != null )
				{
					Playlist existingPlaylist = audioService.getPlaylist();
					if( playlist.isSamePlaylist(existingPlaylist) ) {
						audioService.setActive(true);
					}
				}
			}

			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setCacheSource(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if( cacheSyncTask != null ) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistSource = null;
			
			// Detaching the cache source means the rows stop reading status from the service that
			// has just disconnected.
			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setCacheSource(( PlaylistSource )null);
			}
		}
	};
	
	/**
	 * Each tick switches currentTimeView between visible and invisible; titleBlinkVisible holds
	 * the visibility the next tick will apply, then flips.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if( currentTimeView != null ) {
				if( titleBlinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position into the seek bar and the time label, showing "0:00" when the
	 * position is -1. It re-posts itself on the seek bar every 1000 ms only while the service
	 * reports playing, so after a pause or stop it must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				} else {
					seekBar.setProgress(seekPosition);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The caller supplies a fresh request code (RequestCodes.next()) because PendingIntents whose
	 * intents differ only in extras are treated as the same one, and with flags 0 an existing
	 * match would be returned with its old extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0); 
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type, playlist id,
	 * manager prefix and optional title. It also embeds a PendingIntent that asks the playlist
	 * manager to load PLAYLIST_FILENAME, so whoever receives the intent can load the saved list as
	 * well.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if(playlist != null)
		{
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11967_PlaylistManager.getPackagePrefix());

		// The title extra is left out when it is null or empty.
		if(title != null && !title.isEmpty()) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}

		Intent loadIntent = Podcast11967_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// This load PendingIntent gets its own request code so it is not merged with the play
		// PendingIntent or with earlier load intents.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Builds "title (album, artist, date) uri" using only the non-empty parts, then wraps it in
	 * R.string.listening_to. For example, title "Ep 1", no album, artist "A" and a parseable date
	 * give "Ep 1 (A, <abbreviated date>) <uri>". An item without a title contributes just its URI.
	 */
	private String buildShareText(AudioItem item) {
		String songTitle = "";
		
		if( item != null ) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.date;

			if(title != null && title.length() > 0) {					
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				songTitle = title;
	
				// The parenthesised part is added only when at least one of album, artist or date
				// is present, so "Ep 1" with nothing else stays "Ep 1 <uri>".
				if(showAlbum || showArtist || showYear) {
					songTitle += " (";
	
					if(showAlbum) {
						songTitle += album;
	
						if(showArtist) {
							songTitle += ", " + artist;
						}
	
						if(showYear) {
							Date yearDate = DateParser.parse(year);
							songTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}	
					} else if(showArtist) {
						songTitle += artist;
	
						if(showYear) {
							Date yearDate = DateParser.parse(year);
							songTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(showYear) {
						Date yearDate = DateParser.parse(year);
						songTitle += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
	
					songTitle += ")";
				}
	
				// songTitle already holds the non-empty title here, so the URI is separated from
				// it by a space.
				if(songTitle.length() > 0) {
					songTitle += " ";
				}
	
				songTitle += item.uri;
			} else {
				String url = item.uri;
				if( url != null && url.length() > 0 ) {
					songTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, songTitle);
	}

	private static final String ENTER_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * Lower-cases "Podcast" and appends a suffix, giving "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The request is stored in the pending fields first because the permission result callback
	 * receives only the request code, not the track. If the permission is already granted, the
	 * sound is set at once and the pending fields are cleared. Otherwise, either an explanation
	 * dialog is shown, whose OK button asks for the permission, or the permission is requested
	 * directly. The answer is handled in onRequestPermissionsResult.
	 */
	private void saveWithPermission(int requestCode, int itemPosition) {
		pendingRequestCode = requestCode;
		pendingItemPosition = itemPosition;

		if( ContextCompat.checkSelfPermission(this, ENTER_EXTERNAL_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED ) {
			switch( requestCode ) {
			case REQUEST_SAVE_RINGTONE:
				setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SAVE_NOTIFY_SOUND:
				setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SAVE_ALARM_SOUND:
				setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemPosition = -1;
		} else {
			// If the platform asks for a rationale, an explanation comes first; a negative button,
			// any other button or a cancel drops the pending request.
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, ENTER_EXTERNAL_STORAGE_PERMISSION) ) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch( which ) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode rather than the captured
							// argument, so the result is routed by the value held at click time.
							ActivityCompat.requestPermissions(Podcast11967.this, new String[]{ENTER_EXTERNAL_STORAGE_PERMISSION}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;					
					}
				};
				
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ENTER_EXTERNAL_STORAGE_PERMISSION}, requestCode);
			}
		}
	}	

	/**
	 * Asks the playlist manager to load the saved list file, passing the maximum age in
	 * milliseconds; the answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.action.LOAD", null, this, Podcast11967_PlaylistManager.class);
		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startIntent);
	}

	/**
	 * Clears the fetch bookkeeping at once, then posts the dialog work to the handler so the view
	 * and dialog calls run on the handler's thread whichever thread the listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo details) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	
					// The check compares references with ShoutcastInfo.empty(), so the empty value
					// passed from onPrepareDialog takes the else branch and shows only the item's
					// title.
					if(details != null && details != ShoutcastInfo.empty()){
	
						String lineSeparator = System.getProperty("line.separator");
	
						if(details.getSongTitle().length() > 0){
							// Example: item title "Radio" with song title "Song" gives "Radio",
							// two line separators, then "Song".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + details.getSongTitle();
						}else{
							trackInfoTitle = item.title;
						}
	
						// Five lines: online or offline depending on whether status is non-zero,
						// then current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						trackInfoShoutcast = getString(details.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator + getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, details.peakListeners)
							+ lineSeparator + getString(R.string.metadata_max_listeners, details.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, details.bitrate);
	
					}else{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
	
					showDialog(DIALOG_TRACK_INFO);
	
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then persists its name under
	 * "REPEAT_MODE" in the named preferences file. commit writes synchronously before the method
	 * returns.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if( audioService != null ) {
			audioService.setRepeatMode(mode);
		}

		if( playlist != null ) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if( prefsEdit != null ) {
				prefsEdit.putString("REPEAT_MODE", mode.name());
				prefsEdit.commit();
			}
		}

		if( toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
			// One Toast is kept and its text replaced, so quick taps update the message on screen
			// instead of queueing new toasts; a null or empty toastText, as the menu actions pass,
			// shows nothing.
			if( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);			
			}

			if( toast != null ) {
				toast.setText(toastText);
				toast.show();
			}
		}		
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside-touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	/**
	 * Example: with lastBadHtml null, any non-null URI counts as new; a null URI never does.
	 */
	private boolean hasNewTrackInfo(String jsonPage) {
		return jsonPage != null && !jsonPage.equals(lastBadHtml);
	}

	/**
	 * Explains the need first; OK opens the system write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS, and onActivityResult checks again and continues with the stored
	 * pending request.
	 */
	private void requestWriteSettings(int requestCode, int itemPosition) {
		pendingRequestCode = requestCode;
		pendingItemPosition = itemPosition;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch( which ) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;					
			}
		};
		
		showPermissionDialog(message, listener, cancelListener);		
	}

	// Hands the given playlist to the audio service, keeping the service's current track and state
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without a service or a new list; when the service holds no list, the new
		// one is handed over unchanged.
		if( audioService != null && newPlaylist != null ) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if( existingPlaylist != null ) {
				Playlist.getDefaults();

				// When the service's list already equals the activity's current list, the index
				// remapping is skipped; otherwise the new list must share the service list's id or
				// nothing is handed over.
				if( !existingPlaylist.isEqualTo(playlist) ) {
					if( !existingPlaylist.isSamePlaylist(newPlaylist) ) {
						return;
					}

					// Get the track the player is on in the existing list
					int existingTrackIndex = existingPlaylist.getCurrentIndex();

					// The old list's current index is trusted only if its item matches what the
					// service reports as current; otherwise the service's current item is looked
					// up in the new list.
					if( existingTrackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(existingTrackIndex), audioService.getCurrentItem()) ) {
						AudioItem audioServicePlayerTrackItem = audioService.getCurrentItem();
						if( audioServicePlayerTrackItem != null ) {
							// Lookup goes by item identity first and falls back to the URI; for
							// example, an item with URI U at index 3 of the old list and index 5
							// of the new one makes 5 the current index.
							existingTrackIndex = newPlaylist.indexOf(audioServicePlayerTrackItem);
							if( existingTrackIndex == -1 ) {
								existingTrackIndex = newPlaylist.indexOfUri(audioServicePlayerTrackItem.uri);	// Just compare name
							}
						} else {
							existingTrackIndex = -1;
						}
					}

					// Get the track in the new list at that same index
					if( newPlaylist.isValidIndex(existingTrackIndex) ) {
						// An index not found in the new list (-1) leaves the new list's own
						// current index unchanged.
						newPlaylist.setCurrentIndex(existingTrackIndex);
					}
				}

				// Get the old state
				newPlaylist.state = audioService.getState();
			}

			// The service's previous state is copied onto the new list just above, before this
			// hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view is looked up lazily because playTrack and onStop reset trackTitleView to null; the
	 * text is also kept in statusText for the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if( trackTitleView == null ) {
			trackTitleView = ( TextView )findViewById(R.id.track_title);
		}

		if( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Sets the index, takes the item from the adapter and, when both the item and the service
	 * exist, hands over the playlist, activates the service and sends it a play intent. With no
	 * adapter item or no service, only the playlist's current index changes.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem item = null;

		// recyclerView must already be set up, which onCreate does before any track can be played.
		PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
		if( adapter != null ) {
			item = adapter.getItem(trackIndex);
		}

		if( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			
			audioService.setActive(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			
			if(cacheService != null) {
				// The cache service's index for the URI becomes SEEK_TO when it is 0 or more; a
				// negative value adds no extra, so the service chooses the start point itself.
				int seekPosition = cacheService.getCacheIndex(item.uri);

				if(seekPosition >= 0) {
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
				}
			}
			
			// The play intent is started first and then reused for binding when the connection was
			// lost, so onServiceConnected runs its playlist checks again.
			startService(intent);

			trackTitleView = null;
			
			if(audioBound == false) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony available when setting a ringtone. Each failure shows its own toast. The change
	 * itself is done by SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {

		if( isExternalStorageMounted() ) {
			if( playlist != null ) {
				AudioItem selectedItem = null;

				if( playlist.isValidIndex(position) ) {
					selectedItem = playlist.getItem( position );
				}
				if( selectedItem != null ) {
					if(selectedItem.type.isLiveStream()) {
						// Streams can't be set as ringtone.
						String typeString = getRingtoneTypeName(type);
						String errorMessage =  getString(R.string.unable_to_set_live_stream, typeString);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();				
					} else {

						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds continue on devices without one.
						if( hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						// The item, the playlist folder and the RingtoneManager type go to
						// SetRingtoneService as extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
		} else {
			String typeString = getRingtoneTypeName(type);

			String errorMessage =  getString(R.string.unable_to_set_no_external_storage, typeString);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();			
		}
	}

	/**
	 * Maps a RingtoneManager type to a display string; other values throw, and the callers pass
	 * only the three types handled here.
	 */
	private String getRingtoneTypeName(int type) {
		String typeString = "";

		switch( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeString;
	}

	/**
	 * Builds a playlist through the expander without the resource arrays, stores it in the
	 * manager's shared slot, then asks the manager to expand it from four resource arrays and save
	 * the result. The spinner stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11967_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Same id as the playlist built in onCreate, so lists produced by either path carry the
		// same identity.
		expander.playlistId = "Podcast11967/podcast_playlist_25";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11967_Episode";

		Playlist expanderPlaylist = expander.build();

		// The template is placed in the manager's shared slot before the EXPAND request is sent.
		Podcast11967_PlaylistManager.setLoadedPlaylist(expanderPlaylist);

		// Four parallel resource arrays (files, titles, descriptions, types) are passed by
		// resource id.
		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11967_track_files);
		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11967_track_titles);
		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11967_track_descriptions);
		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11967_track_types);

		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded list to PLAYLIST_FILENAME, so a later load can
		// succeed without expanding again.
		startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startIntent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter once; later calls only swap in the current playlist and cache source.
	 * After restoring the scroll position it handles any pending auto-play.
	 */
	private void setupRecyclerAdapter() {
		if( recyclerView == null ) {
			return;
		}
		
		// The adapter receives this activity three times, as context, episode click listener and
		// context menu listener, matching the interfaces it implements.
		if( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11967));
		} else {
			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist(playlist);
				
				if(cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		
		restoreScrollPosition();
		
		if( playlist != null ) {
			if( audioService != null ) {
				// An auto-play request is dropped after this check whether or not it played, so it
				// fires at most once.
				if( autoPlayTrack >= 0 ) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					// Playback starts only when the service is stopped, or paused on a different
					// list; a session already playing or paused on this list is left alone.
					if( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) { 
						playTrack(autoPlayTrack);
					}
					
					autoPlayTrack = -1;
				} else {
					// With no start-from-beginning request nothing more happens.
					if( !startFromBeginning ) {
						return;
					}

					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					if( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) { 
						playTrack(0);
					}
				}

				// Cleared only when a service exists, so a request made before binding survives
				// until the service connects.
				startFromBeginning = false;
			}
		}
	}

	/**
	 * Yields Playlist.ShuffleMode.SEQUENTIAL, the value assigned first; new playlists and the
	 * shuffle toggle take their order from here.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else if( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Reads the "listIndex" value that savePlaybackState writes, defaulting to 0, from this
	 * activity's own preferences.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( prefs != null ) {
			// Restore the player's scroll position
			int firstVisibleItem = prefs.getInt("listIndex", 0);

			if( layoutManager != null ) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	
	/**
	 * Saves the list position together with the playlist's state name and current index; nothing
	 * is saved before layoutManager exists.
	 */
	private void savePlaybackState() {
		if( layoutManager != null ) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty, and it is
			// stored as 0 so the restore scrolls to the top.
			if( firstVisibleItem == -1 ) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if( prefsEdit != null ) {
					// Save the list's scroll position
					prefsEdit.putInt("listIndex", firstVisibleItem);

					if(playlist != null) {
						prefsEdit.putString("playerState", playlist.state.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the local playlist exist and the service's list is the
	 * same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist = false;

		if( audioService != null && playlist != null ) {
			Playlist currentPlaylist = audioService.getPlaylist();

			// Just compare IDs
			if( playlist.isSamePlaylist(currentPlaylist) ) {
				playingThisPlaylist = true;
			}
		}

		return playingThisPlaylist;
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if( Build.VERSION.SDK_INT >= 23 ) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Reports no phone service only when a TelephonyManager exists and its phone type is
	 * PHONE_TYPE_NONE; if the manager is missing, the answer stays true.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;

		TelephonyManager telephonyManager = ( TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager != null ) {
			hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
		}

		return hasPhoneService;
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts; read-only or removed storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With a menu item, the spinner shows at once; without one, progressActive is set so
	 * onCreateOptionsMenu can show it later.
	 */
	private void showRefreshSpinner() {
		// Show spinner while reading/downloading list of tracks
		if( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Clears progressActive even without a menu item, so a spinner still waiting for the menu is
	 * cancelled as well.
	 */
	private void hideRefreshSpinner() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Stores the current playlist in the manager's shared slot before the SAVE request, so the
	 * manager is handed the activity's current list.
	 */
	private void savePlaylist() {
		// Start playlist manager service to save the playlist
		Intent saveIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.action.SAVE", null, this, Podcast11967_PlaylistManager.class);
		saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast11967_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	@Override
	public void onEpisodeClick(int trackIndex) {
		// Negative indices are ignored.
		if(trackIndex < 0) return;
		
		Intent intent = new Intent(this, Podcast11967_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
		
		// The playlist reaches the episode screen through the manager's shared slot, not as an
		// intent extra.
		Podcast11967_PlaylistManager.setLoadedPlaylist(playlist);
		
		// The start intent is given to AdLoadCallback and AdLoader.showThen rather than passed to
		// startActivity here.
		AdLoadCallback callback = new AdLoadCallback(this, intent);
		AdLoader.showThen(this, callback);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11967_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Class names read from a resource array that the parent navigation logic checks against.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Asks the shared helper whether a parent screen is reachable, passing the "material"
	 * argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the per-row menu only for a valid index; the header is the track title when the item
	 * exists. When the cache service is bound, remote tracks not yet cached get download and
	 * stream actions, and other tracks get play, pause, stop, rewind and delete actions. Share is
	 * added last when enabled.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if( playlist != null && playlist.isValidIndex(index) ) {
			AudioItem song = playlist.getItem( index );
			if( song != null ) {
				menu.setHeaderTitle(song.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(cacheService != null) {
				// A track counts as downloadable when it is remote, not a local file and not yet
				// cached; a null song lands in the else branch.
				boolean downloadable = song != null && song.isRemote() && !song.isLocalFile() && !cacheService.isFileCached(song.uri);
				
				if( downloadable ) {
					if( downloadsEnabled ) {
						CacheItem.CacheStatus status;
						// Download is offered unless the URI is queued, downloading, downloaded or
						// playing; a streaming URI may still be downloaded but not offered
						// download-and-play.
						boolean canDownload = cacheService != null
								&& (status = cacheService.getStatus(song.uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						
						if( canDownload ) {
							if( cacheService.getStatus(song.uri) != CacheItem.CacheStatus.STREAMING ) {
								menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}
					
					boolean downloading = cacheService != null && cacheService.getStatus(song.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if( downloading ) {
						menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
		
					CacheItem.CacheStatus streamStatus;
					// Stream is offered unless the URI is already streaming, downloading,
					// downloaded or playing; a queued URI can still be streamed.
					boolean streamable = cacheService != null
							&& (streamStatus = cacheService.getStatus(song.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if( streamable ) {
						menu.add(CONTEXT_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					
					// A row is the current song only when the service's list is this playlist and
					// the row's index is its current index.
					boolean currentSongItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentSong = currentSongItem ? ( playlist.isCurrentIndex(index) ) : false;
		
					if( currentSong && audioService.isPlaying() ) {
						menu.add(CONTEXT_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
		
					if( currentSong && ( audioService.isPlaying() || audioService.isPaused() ) ) {
						menu.add(CONTEXT_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
		
						if( audioService != null && audioService.getPosition() > 0 ) {
							menu.add(CONTEXT_GROUP_RESUME_FROM_BEGINNING, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if( cacheService.getCacheIndex(song.uri) > 0 ) {
						menu.add(CONTEXT_GROUP_RESUME_FROM_BEGINNING, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentSongItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentSong = currentSongItem ? ( playlist.isCurrentIndex(index) ) : false;
					// Uses the playlist's state field, which applyPlaylistToService copies from
					// the service, rather than asking the service.
					AudioService.PlaybackState playState = playlist.state;
					
					// Play is offered unless this row is the current track and the state is
					// Playing.
					if( currentSong == false || playState != AudioService.PlaybackState.Playing ) {					
						menu.add(CONTEXT_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					
					if( currentSong ) {
						if( playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing ) {
							menu.add(CONTEXT_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
			
						if( playState != AudioService.PlaybackState.Stopped ) {
							menu.add(CONTEXT_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						}
			
						if( audioService != null ) {
							int cachePosition = audioService.getPosition();
							if( cachePosition > 0 ) {
								menu.add(CONTEXT_GROUP_RESUME_FROM_BEGINNING, index, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						int cachePosition = cacheService.getCacheIndex(song.uri);
						
						if( cachePosition > 0 ) {
							menu.add(CONTEXT_GROUP_RESUME_FROM_BEGINNING, index, 0, R.string.audio_context_menu_rewind);
						}
					}			
									
					if(song != null && cacheService.isFileCached(song.uri)) {
						menu.add(CONTEXT_GROUP_DELETE_FILE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if( shareEnabled ) {
				menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Only the write-settings request is handled here: when writing is now allowed, the stored
	 * save continues, which may still ask for the storage permission; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == REQUEST_WRITE_SETTINGS ) {
			if( canWriteSettings() ) {
				// Both pending fields must still be set, because a cancelled explanation dialog
				// has already reset them to -1.
				if( pendingRequestCode != -1 && pendingItemPosition != -1 ) {
					saveWithPermission(pendingRequestCode, pendingItemPosition);
				}
			} else {				
				pendingRequestCode = -1;
				pendingItemPosition = -1;				
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 without a playlist. Previous and next are sent to the
	 * service only while it plays this list; otherwise they just move the local index and redraw
	 * the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if( v == null ) return;
		
		int id = v.getId();
		if( id == R.id.play ) {
			// Playback control play button
			if( audioService != null ) {
				// The activity's playlist replaces whatever the service held before the play
				// action is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if( id == R.id.pause ) {
			// Playback control pause button
			if( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if( id == R.id.stop ) {
			// Playback control stop button
			if( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if( id == R.id.prev ) {
			// Playback control previous track button
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if( playingThisPlaylist ) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Without playback of this list, only the highlighted index moves; no playback
				// starts.
				if( playlist != null ) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if( id == R.id.next ) {
			// Playback control next button
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if( playingThisPlaylist ) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if( playlist != null ) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getPlaybackOrder();
			boolean turnOn = mode == Playlist.ShuffleMode.SEQUENTIAL;
			
			if(turnOn)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if(id == R.id.indicator_repeat)
		{		
			// With no playlist, the mode is read as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The menu item id carries the playlist index; ids of -1 and unknown groups go to the
	 * superclass. Result is true for every group handled here, even when its action finds nothing
	 * to do.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		int itemPosition = item.getItemId();
		if(itemPosition != -1)	{
			result = true;

			switch( item.getGroupId() ) {
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_STREAM:
				playTrack(itemPosition);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_GROUP_PAUSE: {
					// Pause, stop and rewind act on the service only when this list is the
					// service's and the index is its current index; other rows are ignored, except
					// that rewind still resets the cache size.
					if( audioService == null || playlist == null ) break;

					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThis = playingThisPlaylist ? ( playlist.isCurrentIndex(itemPosition) ) : false;

					if( playingThis ) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_GROUP_STOP: {
					if( audioService == null || playlist == null ) break;

					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThis = playingThisPlaylist ? ( playlist.isCurrentIndex(itemPosition) ) : false;

					if( playingThis ) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_GROUP_RESUME_FROM_BEGINNING: {
					if( audioService == null || playlist == null ) break;

					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThis = playingThisPlaylist ? ( playlist.isCurrentIndex(itemPosition) ) : false;
	
					boolean updateList = false;
					// For the current track the player seeks to 0 and the cache service's size for
					// the URI is set to 0; for any other track only that size is reset.
					if( playingThis ) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
	
						if(cacheService != null) {
							cacheService.setCacheSize(playlist.getUri(itemPosition), 0);
						}
						updateList = true;
					} else {
						if(cacheService != null) {
							cacheService.setCacheSize(playlist.getUri(itemPosition), 0);
							updateList = true;
						}
					}
	
					if( updateList ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;


			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
					// Only remote, non-live items are downloaded; live streams and local files are
					// ignored here.
					if( playlist == null ) break;
					AudioItem audioItem = playlist.getItem( itemPosition );
					if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code per download keeps each track's play PendingIntent
						// distinct, as buildPlayPendingIntent requires.
						int requestCode = RequestCodes.next();
						
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemPosition, audioItem.title, requestCode);
		
						if( pendingIntent != null ) {						
							// With the service bound, the download starts through a direct call;
							// otherwise a DOWNLOAD intent carries the same URI and autoplay
							// PendingIntent.
							if(cacheService != null) {
								cacheService.startDownloadWithOptions(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_GROUP_DOWNLOAD: {
					if( playlist == null ) break;
					AudioItem audioItem = playlist.getItem( itemPosition );
					if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						Intent downloadIntent;
						
						// The bound cache service is called directly; otherwise a DOWNLOAD intent
						// with autoplay off is started.
						if(cacheService == null) {
							downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							boolean autoPlay = false;
							cacheService.startDownload(audioItem.uri, autoPlay);
						}
					}
				}
				break;

			case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
					if( playlist == null ) break;
					// Cancelling needs the bound service; without it the choice does nothing.
					if( cacheService == null ) break;
					
					AudioItem audioItem = playlist.getItem( itemPosition );
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_GROUP_DELETE_FILE: {
					if( ( playlist == null ) ) break;
		
					AudioItem audioItem = playlist.getItem( itemPosition );
					if( audioItem != null ) {
						// Deletion goes through the bound service when available, otherwise
						// through a DELETE intent to the cache service.
						if( cacheService != null ) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case CONTEXT_GROUP_GET_INFO: {
					if( playlist == null ) break;
					
					AudioItem audioItem = playlist.getItem( itemPosition );
					if( audioItem != null ) {
						// Remembering the item and showing the progress dialog is enough:
						// onPrepareDialog picks the right fetch for the item.
						pendingTrackInfoItem = audioItem;	
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case CONTEXT_GROUP_SET_RINGTONE:
				if(ringtoneSetEnabled) {
					// When write-settings access is missing, it is asked for first and the storage
					// permission step follows in onActivityResult.
					if( canWriteSettings() ) {
						saveWithPermission(REQUEST_SAVE_RINGTONE, itemPosition);
					} else {
						requestWriteSettings(REQUEST_SAVE_RINGTONE, itemPosition);
					}
				}
				break;

			case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
				if(notificationSetEnabled) {
					if( canWriteSettings() ) {
						saveWithPermission(REQUEST_SAVE_NOTIFY_SOUND, itemPosition);
					} else {
						requestWriteSettings(REQUEST_SAVE_NOTIFY_SOUND, itemPosition);
					}
				}
				break;

			case CONTEXT_GROUP_SET_ALARM_SOUND:
				if(alarmSetEnabled) {
					if( canWriteSettings() ) {
						saveWithPermission(REQUEST_SAVE_ALARM_SOUND, itemPosition);		
					} else {
						requestWriteSettings(REQUEST_SAVE_ALARM_SOUND, itemPosition);
					}
				}
				break;

			case CONTEXT_GROUP_SHARE: {
					if( shareEnabled ) {
						Intent shareIntent = null;

						if( playlist != null ) {
							AudioItem audioItem = playlist.getItem( itemPosition );
							if( audioItem != null ) {
								String songTitle = buildShareText(audioItem);
								// Falls back to the app name inside the same listening_to text.
								if(songTitle.length() == 0)
								{
									String appTitle = ActivityUtils.getAppName(this, themeId);	
									songTitle = getString(R.string.listening_to, appTitle);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}	

						if( shareIntent != null ) {
							startActivity(shareIntent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets up the list view, restores track info and spinner flags from saved state, reads
	 * AutoPlayTrack on a fresh start, then chooses the playlist source. If the manager is already
	 * loading or expanding, the activity waits for its broadcast. Otherwise an expandable list is
	 * loaded from the saved file, and a plain list is built from resources and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast11967_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeId is set once here, when it still holds -1.
		if(themeId == -1) {
			themeId = ActivityUtils.getThemeColor(this);
		}

		boolean showTrackInfo = false;
		
		// Get saved state of loading-spinner and track-info so we can restore them correctly
		if( savedInstanceState != null ) {
			// showTrackInfo is a local copy used below to decide the reload age; the field keeps
			// the restored dialog state.
			showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			// A parcelled pending item means a fetch was interrupted, so the activity reloads as
			// if the info dialog were open.
			pendingTrackInfoItem = ( AudioItem )savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if( pendingTrackInfoItem != null ) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if( statusText != null ) {
				setTrackTitle(statusText);
			}
			
			// Flag to start progress spinner as soon as menu exists
			progressActive = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
			
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so recreation does not auto-play again.
		if( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		startFromBeginning = false;
	
		// A load or expansion already in progress in the manager will answer by broadcast, so none
		// is started here.
		boolean loadFromMemory = Podcast11967_PlaylistManager.isLoadingOrExpanding(this);
		if( loadFromMemory == false ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11967_track_types, R.array.Podcast11967_track_files);
			if( playlistExpandable ) {
				needRefreshAction = true;
				
				// 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product fits below
				// 2^31 before it is widened to long.
				long maxAgeMillis = 1 * 24 * 60 * 60 * 1000;
				
				// Reload regardless of age while track info is being shown
				if( showingTrackInfo || showTrackInfo ) {
					// An age of 0 is passed while track info is shown or pending.
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				// Create the playlist directly from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Same id as in expandPlaylist, so both construction paths yield the same playlist
				// identity.
				expander.playlistId = "Podcast11967/podcast_playlist_25";
				expander = expander.fromResources(this, R.array.Podcast11967_track_files, R.array.Podcast11967_track_titles, R.array.Podcast11967_track_descriptions, R.array.Podcast11967_track_types);
				
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11967_Episode";
	
				playlist = expander.build();
				setupRecyclerAdapter();
			}
		}
		else {
			// The expandable flag is recomputed only on a fresh start; after recreation the
			// restored flags are kept.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11967_track_types, R.array.Podcast11967_track_files);
				needRefreshAction = playlistExpandable;
			}

			if( Podcast11967_PlaylistManager.isExpanding(this) ) {
				showRefreshSpinner();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stores the current display rotation in displayRotation.
		Display display = ( (WindowManager)getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay(); 
		if( display != null ) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The info dialog view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset; OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;

		switch( which ) {
		case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
			}
			break;

		case DIALOG_TRACK_INFO_PROGRESS: {
				// Indeterminate progress dialog; cancelling it cancels the running fetch and
				// removes the dialog, so the next showDialog creates it again and onPrepareDialog
				// starts a new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel while no task is referenced leaves the dialog to close without
						// removal.
						if( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				};
				
				progressDialog.setOnCancelListener(cancelListener);
			}
			break;

		default:
			dialog = super.onCreateDialog(which);
			break;
		}

		return dialog;
	}
	
	/**
	 * Keeps share as an always-shown action with its icon, keeps refresh only when
	 * needRefreshAction is set and shows a spinner requested earlier, then defers to the base
	 * class's three-argument menu setup.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
	    	if(item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		
	    		if(item != null) {
    				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			item.setIcon(R.drawable.ic_share_black_24dp);
        		}
	    	}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set here and nowhere else; with no refresh action it stays null, so
		// showRefreshSpinner only records progressActive.
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if( progressActive ) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);	
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels the info fetch and drops the pending item and service reference; unbinding itself
	 * takes place in onStop.
	 */
	@Override
	public void onDestroy() {
		if( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Repeat items apply only when a playlist exists, otherwise they go to the superclass.
	 * Go-to-current-track opens the episode screen for the service's current index of this list.
	 * Share builds its text from the player or the list. Refresh saves the list position and then
	 * expands the list again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch( item.getItemId() ) {
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			result = super.onOptionsItemSelected(item);
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			result = super.onOptionsItemSelected(item);
			break;
		}

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = super.onOptionsItemSelected(item);
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = super.onOptionsItemSelected(item);
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = super.onOptionsItemSelected(item);
			}
			break;

		case R.id.stop:
			// Playback control stop option
			if( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.goto_current_track: {
			Playlist lastPlaylist = playlist;
			boolean opened = false;
			
			if( lastPlaylist != null && audioService != null ) {
				boolean playingLastPlaylist = lastPlaylist.isSamePlaylist(audioService.getPlaylist());
				
				int lastTrackIndex = lastPlaylist.getCurrentIndex();
				// Opens the episode screen only when the service's list is this playlist and it
				// has a current index; otherwise a toast says there is no current track.
				if( playingLastPlaylist && lastTrackIndex != -1) {
					opened = true;

					Intent intent = new Intent(this, Podcast11967_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(TRACK_INDEX_EXTRA, lastTrackIndex);
					
					Podcast11967_PlaylistManager.setLoadedPlaylist(playlist);
					
					startActivity(intent);
				}
			}
			
			if( opened == false ) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}

		case R.id.share: {
			String songTitle = "";

			if( audioService != null && audioService.isActive() == true ) {
				String nowPlayingTitle = audioService.getNowPlayingText();

				// Now-playing text counts only when it is non-empty and differs from the no_track
				// placeholder string.
				if( nowPlayingTitle != null && nowPlayingTitle.length() > 0 && nowPlayingTitle.equals(getString(R.string.no_track)) == false ) {
					songTitle = getString(R.string.listening_to, nowPlayingTitle);
				}

				// The service's current item URI is appended even when no now-playing text was
				// found, giving just the URI in that case.
				AudioItem audioItem = audioService.getCurrentItem();
				if( audioItem != null ) {
					if( songTitle.length() > 0 ) songTitle += " ";
					songTitle += audioItem.uri;
				}				
			} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
				songTitle = buildShareText(playlist.getCurrentItem());						
			}
			
			if(songTitle.length() == 0)
			{
				String appTitle = ActivityUtils.getAppName(this, themeId);				
				songTitle = getString(R.string.listening_to, appTitle);
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
			startActivity(shareIntent);
			
			break;
		}

		// The list position and playback state are saved first so they are stored before the list
		// is rebuilt.
		case R.id.refresh:
			savePlaybackState();	// Force playback state to be saved now
			
			expandPlaylist();		// Expand the assets list content into the playlist
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			break;

		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}

	/**
	 * The info dialog is filled from the trackInfo fields, and each heading, divider and text
	 * group is hidden when its field is null or empty. Preparing the progress dialog starts the
	 * fetch: stream details for live streams, tags from an asset file descriptor for assets, and
	 * MetadataTask for other items.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		
		switch( which ) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled when the dialog is no longer meant to be showing or its view has
			// not been inflated.
			if( showingTrackInfo == false || trackInfoView == null ) {
				break;
			}
			
			TextView titleText = ( TextView )trackInfoView.findViewById(R.id.title_text);
			if( titleText != null ) {
				// An empty or missing title is replaced by the track_has_no_title string.
				String title = trackInfoTitle;
				if(title == null || title.length() <= 0)
				{
					title = getString(R.string.track_has_no_title);
				}
				titleText.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = ( TextView )trackInfoView.findViewById(R.id.artist_text);

			if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if( artistHeading != null ) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if( artistLine != null ) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if( artistText != null ) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if( artistHeading != null ) {
					artistHeading.setVisibility(View.GONE);
				}
				if( artistLine != null ) {
					artistLine.setVisibility(View.GONE);
				}
				if( artistText != null ) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = ( TextView )trackInfoView.findViewById(R.id.album_text);
			if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if( albumHeading != null ) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if( albumLine != null ) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if( albumText != null ) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if( albumHeading != null ) {
					albumHeading.setVisibility(View.GONE);
				}
				if( albumLine != null ) {
					albumLine.setVisibility(View.GONE);
				}
				if( albumText != null ) {
					albumText.setVisibility(View.GONE);
				}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = ( TextView )trackInfoView.findViewById(R.id.year_text);
			if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if( yearHeading != null ) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if( yearLine != null ) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if( yearText != null ) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if( yearHeading != null ) {
					yearHeading.setVisibility(View.GONE);
				}
				if( yearLine != null ) {
					yearLine.setVisibility(View.GONE);
				}
				if( yearText != null ) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = ( TextView )trackInfoView.findViewById(R.id.shoutcast_text);
			if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if( shoutcastHeading != null ) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if( shoutcastLine != null ) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if( shoutcastText != null ) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if( shoutcastHeading != null ) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if( shoutcastLine != null ) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if( shoutcastText != null ) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = ( TextView )trackInfoView.findViewById(R.id.description_text);
			if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if( descriptionHeading != null ) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if( descriptionLine != null ) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if( descriptionText != null ) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					// The scroll offset saved in onSaveInstanceState is reapplied only when a
					// description is shown, because only then is it set here.
					final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById(R.id.scrollview);
					if( scrollView != null ) {
						scrollView.post(new Runnable() {
							
							@Override
							public void run() {
								// Deferred with post so the scroll happens after the current
								// layout pass rather than before the text is measured.
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if( descriptionHeading != null ) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if( descriptionLine != null ) {
					descriptionLine.setVisibility(View.GONE);
				}
				if( descriptionText != null ) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		}
		
		if( which == DIALOG_TRACK_INFO_PROGRESS ) {
			final AudioItem item = pendingTrackInfoItem;
			if( item != null ) {
				// For live streams the URI is checked against lastBadHtml; a match skips the
				// network task and shows the item's own title straight away.
				if( item.type.isLiveStream() ) {
					if( hasNewTrackInfo(item.uri) ) {
						pendingTrackInfoItem = item;
						
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							
							@Override
							public void onTrackInfo(ShoutcastInfo details) {
								showTrackInfo(item, details);
							}
						};

						// The task is kept in trackInfoTask before it starts, so a cancel arriving
						// at once can still reach it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
			
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// Results are posted to the handler so the dialog changes run on the
							// handler's thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);

									// The tags are all "" when the file cannot be read; the
									// description is the item's own.
									trackInfoTitle = title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoDescription = item.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					
					if( item.isAsset() ) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String trackFile = item.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
							String albumFolder = playlist != null ? playlist.folder : null;
							if( albumFolder != null && !"".equals(albumFolder) ) {
								trackFile = albumFolder + "/" + trackFile;
							}

							AssetFileDescriptor afd = getAssets().openFd(trackFile);
							task.execute(new AssetFileDescriptor[]{ afd });
						} catch( IOException e ) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if( handler != null ) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										trackInfoShoutcast = "";
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}						
						}
					} else {
						// Items that are neither live streams nor assets have their tags read by
						// MetadataTask from the URI.
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			} else {
				// With no pending item, for example after a cancelled fetch, the progress dialog
				// is removed.
				if( handler != null ) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Shows go-to-current-track only when the service's list is this playlist and that list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem targetItem = menu.findItem(R.id.goto_current_track);
		if( targetItem != null ) {
			boolean playingLastPlaylist = false;
			Playlist lastPlaylist = playlist;
			
			if( lastPlaylist != null && audioService != null ) {
				playingLastPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int lastTrackIndex = playlist.getCurrentIndex();

				if( !playingLastPlaylist || lastTrackIndex == -1) {
					playingLastPlaylist = false;
				}
			}
			
			targetItem.setVisible(playingLastPlaylist == true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Routes a granted result to setAsRingtone with the stored track index; a denial, or an empty
	 * result from an interrupted request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch( requestCode ) {
		case REQUEST_SAVE_RINGTONE:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SAVE_NOTIFY_SOUND:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SAVE_ALARM_SOUND:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending request is cleared after every result, granted or not, including codes
		// passed to the superclass.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}
	
	/**
	 * For expandable lists the manager's stored status decides what happens: EXPANDED expands
	 * again, SAVED loads the saved file with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if( playlistExpandable ) {
			AdLoader.onActivityRestart();
			
			PlaylistStatus status = Podcast11967_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED ) {
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day age as in onCreate.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}	
	
	/**
	 * Saves the pending item, the info dialog text and scroll offset, the spinner and refresh
	 * flags and the status line, which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if( pendingTrackInfoItem != null ) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the view only while the info dialog is showing; otherwise
		// no offset is saved and onCreate restores 0.
		if( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS, progressActive);
		savedInstanceState.putBoolean(NEED_REFRESH, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds the audio service once per start, starts and binds the cache service (or re-selects
	 * its files when already bound) and registers four local receivers. Each receiver field is
	 * null-checked so registrations pair one-to-one with the unregistrations in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read from preferences each time the screen starts.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
	
		// audioBindRequested stops a second bind while the first has not yet connected.
		if(audioBound == false && audioBindRequested == false) {
			audioBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// Started as well as bound, so the cache service keeps running after this activity
			// unbinds in onStop.
			startService(intent);

			// BIND_IMPORTANT raises the bound service's priority to that of this activity while it
			// is in the foreground.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheBound && cacheService != null) {
			
			// When already bound, the primary index file is made current again and the secondary
			// one preloaded, as on first connection.
			cacheService.switchFile(PRIMARY_CACHE_FILE);
			cacheService.preloadFile(SECONDARY_CACHE_FILE);
		}

		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if(cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the sync, unbinds both services, detaches the adapter's cache source, asks the cache service
	 * to save, unregisters all receivers and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// The save is skipped while the manager is busy saving or expanding.
		if( playlistExpandable && !Podcast11967_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();	// Force playlist to be saved now
		}
		
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both audio flags are reset after unbinding, so the next onStart binds again.
		if(audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
		if( adapter != null ) {
			adapter.setCacheSource(( PlaylistSource )null);
		}
		
		// requestSave receives the cache service before that reference is set to null below.
		AudioCacheService.requestSave(this, cacheService);
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;

			cacheService = null;
		}

		if(cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so they are looked up again after the next start; hiding the
		// spinner also clears progressActive.
		trackTitleView = null;

		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * A colour of -1 leaves the earlier toolbar colour in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int pressedColor) {
		if( defaultColor != -1 ) {
			toolbarColor = defaultColor;		
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the current order,
	 * push it to the service and rebuild the adapter. LOADED also saves the list, and EXPANDED
	 * hides the spinner. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playNow = true;

				// && binds tighter than ||, so playNow turns false only without a service, or when
				// the service holds a non-null list that is not this one; a service with no list
				// still gets it.
				if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					playNow = false;
				}
				
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getPlaybackOrder();
				
				// The loaded list replaces the activity's playlist only when the manager's slot is
				// non-null; otherwise the broadcast changes nothing.
				Playlist loadedPlaylist = Podcast11967_PlaylistManager.getLoadedPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					
					applyPlaylistToService(playlist);
					
					setupRecyclerAdapter();

					// Saving right after a load keeps the stored file in line with the repeat and
					// order values just applied.
					savePlaylist();	// Force playlist to be saved now

					if( playNow ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}

			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			
			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playNow = true;

				if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					playNow = false;
				}
				
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode newShuffleMode = getPlaybackOrder();
		
				Playlist loadedPlaylist = Podcast11967_PlaylistManager.getLoadedPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					applyPlaylistToService(playlist);
					
					setupRecyclerAdapter();
					
					if( playNow ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				
				// Hidden even when the manager's slot is empty, so the spinner does not stay up.
				hideRefreshSpinner();
			}
			
			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			
			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11967.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is converted with PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name that is not a constant of the enum.
				String statusText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if( statusText != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch( status ) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows, DELETED shows a toast when the URI belongs to this list,
	 * LOADED of either cache index file starts a new sync and redraws, and ERROR shows the message
	 * carried in the broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {			
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			
			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String itemUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");					

				if( itemUri != null && itemUri.length() > 0 ) {
					if( playlist != null ) {
						playlist.indexOfUri(itemUri);
					}
				}
			}
			
			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String itemUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");					

				if( itemUri != null && itemUri.length() > 0 ) {
					if( playlist != null ) {
						// The toast appears only when the deleted URI is found in this playlist;
						// deletions for other lists pass silently.
						int trackIndex = playlist.indexOfUri(itemUri);
						if( trackIndex != -1 ) {
							Toast.makeText(Podcast11967.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}

			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{			
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");

				if( filename != null ) {
					// Index files with other names belong to other lists and are ignored.
					if(filename.equals(PRIMARY_CACHE_FILE) || filename.equals(SECONDARY_CACHE_FILE)) {
						cacheSyncTask = new CacheSyncTask();
						if( cacheSyncTask != null ) {
							cacheSyncTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}

			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

				if( errorMessage != null && errorMessage.length() > 0 ) {
					Toast.makeText(Podcast11967.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Player broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED
	 * redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its
	 * message in the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( isPlayingThisPlaylist() == false ) {
				return;
			}
			
			if("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}

			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Updates only when a seek bar is attached; the position extra defaults to 0.
				if( seekBar != null ) {
					int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);		
					seekBar.setProgress(seekPosition);

					if( currentTimeView == null ) {
						currentTimeView = ( TextView )findViewById(R.id.time_current);
					}
					if( currentTimeView != null ) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));	
					}
				}
			}

			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}

			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
			{
				// The error text replaces the track title and is stored in statusText for the
				// saved state.
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each cached track's status with storage and with the player, off the UI thread,
	 * and reports whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updated = false;
			// The activity's playlist and cache service are read once into locals, so later
			// changes to those fields during the loop do not affect this pass.
			final Playlist playlist = Podcast11967.this.playlist;
			final AudioCacheService cacheService = Podcast11967.this.cacheService;
			
			if( playlist != null && cacheService != null ) {
				// Storage availability and the download-queue setting are read once for the whole
				// pass.
				boolean mounted = StorageUtils.isStorageAvailable();
				boolean downloadable = StorageUtils.isDownloadQueueEnabled();

				// Player-aware pass: besides the file checks it restarts queued downloads, marks
				// tracks that stopped playing and sets the live status of the current track.
				if(audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentlyPlayingTrackItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);

						if(audioItem == null) continue;
						
						String itemUri = audioItem.uri;

						boolean currentlyPlayingThisTrackItem = audioItem.isSameAs(currentlyPlayingTrackItem);

						// Items unknown to the cache service are skipped here, though the current
						// track still gets its live status below.
						if(cacheService.hasItem(itemUri)) {				
							CacheItem cacheItem = cacheService.getCacheItem(itemUri);
							
							if(cacheItem.autoSave) {
								// A file counts as valid only when storage is mounted, the cache
								// item has a non-empty file name and that file exists at the cache
								// service's path; an autoSave item failing this loses autoSave.
								boolean validFile = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File(cacheService.getFilePath(cacheItem.fileName)) ).exists();
								if(validFile == false) {
									cacheService.setAutoSave(itemUri, false);
									updated = true;
								}
							} else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// A DOWNLOADED item with its file present is marked autoSave;
								// without the file its status goes back to NONE. Either way the
								// list is redrawn.
								boolean validFile = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File(cacheService.getFilePath(cacheItem.fileName)) ).exists();
								if(validFile) {
									cacheService.setAutoSave(itemUri, true);
								} else {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
								}								
								updated = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							// Queued downloads restart only when the download queue is enabled and
							// the track is remote and not a live stream; the status was read
							// before the changes above.
							if(downloadable && status == CacheItem.CacheStatus.QUEUED) {
								// Restart queued downloads
								if( audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
									cacheService.startDownload(audioItem.uri, false);
								}
							} else if(status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
								// A PLAYING or STREAMING mark on any track other than the one the
								// service is playing from this list becomes STOPPED.
								if(playingThisPlaylist == false || currentlyPlayingThisTrackItem == false) {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);									
									updated = true;
								}
							}
						}

						// Applied after the cache checks, so the player's live state (STREAMING,
						// PLAYING or PAUSED) overrides any status set earlier in the pass.
						if( playingThisPlaylist && currentlyPlayingThisTrackItem ) {
							if(audioService.isPlaying()) {
								if(audioService.isStreaming()) {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
								} else {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
								}

								updated = true;
							} else if(audioService.isPaused()) {
								cacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
								
								updated = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; play-related statuses are
					// left as they are.
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);

						if(audioItem == null) continue;

						String itemUri = audioItem.uri;

						if(cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = cacheService.getCacheItem(itemUri);
							
							if(cacheItem.autoSave) {
								boolean validFile = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File(cacheService.getFilePath(cacheItem.fileName)) ).exists();

								if(validFile == false) {
									cacheService.setAutoSave(itemUri, false);
									updated = true;
								}
							} else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean validFile = mounted && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && ( new File(cacheService.getFilePath(cacheItem.fileName)) ).exists();

								if(validFile) {
									cacheService.setAutoSave(itemUri, true);
								} else {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
								}

								updated = true;
							}
						}
					}
				}
			} else if( playlist != null ) {
				AudioCacheService service = cacheService;
			}

			return updated;
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * The rows are redrawn only when the pass was not cancelled, something changed and the
		 * list view still exists.
		 */
		@Override
		protected void onPostExecute(Boolean updated) {
			if( !isCancelled() && updated && recyclerView != null ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}				
			}
		}
	}
}
