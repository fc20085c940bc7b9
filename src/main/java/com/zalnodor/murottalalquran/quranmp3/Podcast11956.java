/*
 * Runs one screen that lists a playlist of audio items and drives playback, downloads and sharing
 * for it. When the item resources can be expanded, the playlist is loaded, expanded and saved by
 * Podcast11956_PlaylistManager, and its results come back as local broadcasts; otherwise it is
 * built in onCreate. onStart binds to AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop saves, unbinds and unregisters them. Both service connections
 * and each cache LOADED broadcast start a CacheSyncTask, which matches each item's cache status to
 * the files on disk and to what the service is playing. Context menu choices and toolbar buttons
 * become intents to the two services, and the receivers redraw the list when anything changes.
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

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The list adapter calls back into onEpisodeClick and onCreateItemContextMenu, and the transport
 * and mode buttons in the layout report to onClick.
 */
public class Podcast11956 extends AndromoActivity
		implements PlaylistAdapter.EpisodeClickListener,
				PlaylistAdapter.ContextMenuListener,
				View.OnClickListener {
	/**
	 * Playlist file name sent with every load, expand and save request to the playlist manager,
	 * and with the load intent placed inside each play PendingIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast11956_playlist.json";
	/**
	 * Cache file that the cache service switches to when it connects and on each later onStart
	 * while bound.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Preloaded after AUDIO_CACHE_FILENAME; a cache LOADED broadcast naming either file starts a
	 * new CacheSyncTask.
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Podcast11956_cache.dat";

	/**
	 * Legacy managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog;
	 * DIALOG_PROGRESS starts the metadata fetch, and DIALOG_TRACK_INFO shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, matched again in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * These values do double duty: they are stored in permissionRequestType and passed as the
	 * request code to ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch
	 * on them to pick the sound type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Context menu group ids: onCreateItemContextMenu puts the playlist position in each item id,
	 * and onContextItemSelected chooses its action by group id.
	 */
	private static final int CONTEXT_GROUP_RINGTONE_SET = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SET = 2;
	private static final int CONTEXT_GROUP_ALARM_SET = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_EPISODE = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_GROUP_STREAM = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REWIND = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Keys for onSaveInstanceState; onCreate reads the same keys back, so a renamed key silently
	 * drops that piece of state.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * Boolean extra read in onCreate from the launch intent only when there is no saved state.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys in the activity's own getPreferences file: saveScrollPosition writes all three and
	 * restoreScrollPosition reads LIST_INDEX.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Actions from the cache service, all registered in onStart for AudioCacheServiceReceiver on
	 * the local broadcast manager.
	 */
	private static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_AUDIO_CACHE_DELETED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_AUDIO_CACHE_LOADED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_AUDIO_CACHE_ERROR = "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR";

	/**
	 * Actions from the audio service, registered for AudioServiceReceiver, which acts only while
	 * the service is playing this playlist.
	 */
	private static final String BASE_AUDIO_BROADCAST_STATE_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED";
	private static final String BASE_AUDIO_BROADCAST_TEXT_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BASE_AUDIO_BROADCAST_POSITION_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED";
	private static final String BASE_AUDIO_BROADCAST_TRACK_CHANGED = "com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED";
	private static final String BASE_AUDIO_BROADCAST_ERROR = "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR";

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * Static switch that onCreateItemContextMenu checks before it offers the two download entries;
	 * the cancel and stream entries do not depend on it.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * cacheBindRequested is set before bindService, so an onStart that comes before the connection
	 * callback does not bind twice; onStop clears both flags.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Set in cacheConnection and cleared in onStop; every use checks for null, because the
	 * connection arrives some time after onStart.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last text given to setTrackTitle, saved under STATUS_TEXT and put back on the title view in
	 * onCreate.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	/**
	 * The trackInfo* values are written by showTrackInfo, shown by onPrepareDialog and carried
	 * across recreation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; it is non-null only between the CONTEXT_GROUP_EPISODE
	 * choice and showTrackInfo or a failure, and while non-null it is saved under
	 * GETTING_TRACK_INFO.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewHtml; when they are equal, onPrepareDialog skips
	 * the stream lookup and shows the dialog without stream details.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources can be expanded by the playlist manager; it decides whether
	 * onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed and cleared by refreshAdapter or onServiceConnected; onCreate resets it to false.
	 */
	private boolean restoreTrackPending;
	private boolean configChanging;
	/**
	 * Set in onCreate; the many calls to recyclerView.getAdapter() without a null check rely on
	 * onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle
	 * or set from the expandable check.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Shared by reference with the adapter, the audio service and the playlist manager's static
	 * slot, so changes to its index or modes are seen by all of them.
	 */
	private Playlist playlist;

	/**
	 * -1 means not yet read; onCreate fills it from the theme once, and it is passed to
	 * ActivityUtils.getAppName for the default share text.
	 */
	int accentColor = -1;
	/**
	 * Holds the sound type and list position across the permission dialog, the system permission
	 * prompt or the settings screen; -1 means nothing pending, and each outcome resets both.
	 */
	private int permissionRequestType = -1;
	private int permissionItemId = -1;
	private PlaylistSource cacheListener;


	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Updated by progressUpdater and the POSITION_CHANGED broadcast, both of which do nothing
	 * while seekBar is null; onStop clears it.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Like the other receivers, created and registered in onStart only when null and unregistered
	 * and nulled in onStop, so each start registers it once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private TextView trackTitleView;
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int sentinelValue = 0xDFFFFFFF;
	private int sentinelValueAlt = 0xDFFFFFFF;

	/**
	 * The bind-requested flag blocks a second bind from onStart while one is pending; onStop
	 * clears both flags after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * While these three are false, the ringtone, notification and alarm cases in
	 * onContextItemSelected break without doing anything.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareInContextEnabled adds the share entry to each valid row's context menu and guards its
	 * handler; shareMenuEnabled keeps or removes the toolbar share item.
	 */
	private boolean shareInContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Holds only the most recently started sync; each connection or LOADED broadcast replaces it,
	 * and onStop cancels whichever is current.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Flipped by the blinker after each tick, so visibility alternates between ticks.
	 */
	private boolean timeTextVisible = false;

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread;
	 * showTrackInfo and onPrepareDialog use it for dialog changes.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * List position from the AUTOPLAY_TRACK extra, -1 for none; whichever of refreshAdapter or
	 * onServiceConnected first sees both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * This adopts the service's playlist when it isSamePlaylist ours, or gives the service ours when it
	 * has none. A service already busy with a different non-empty playlist is not changed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs on the main thread after the bind made in onStart or playTrack; the order below is
		// playlist reconciliation, cache sync, then any pending autoplay.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is the service's ServiceBinder; the reference it holds gives the
			// AudioService instance, and the null check that follows covers an empty reference.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					// After adopting the service's object, the adapter is pointed at it so rows
					// show the service's current index and state.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A sync runs on every connection because the PLAYING, STREAMING and PAUSED cache
				// statuses depend on the service's current item.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();

				// Unlike refreshAdapter, this path starts the track whatever the service is doing;
				// clearing both flags stops refreshAdapter from starting it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					restoreTrackPending = false;
				} else if (restoreTrackPending) {
					playTrack(0);
					restoreTrackPending = false;
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu can show or hide goto_current_track now
			// that audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};



	/**
	 * Connection to the cache service, bound in onStart with BIND_IMPORTANT and unbound in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// switchFile comes before preloadFile; when either file finishes loading, the LOADED
			// broadcast triggers another sync.
			cacheService.switchFile(AUDIO_CACHE_FILENAME);
			cacheService.preloadFile(PLAYLIST_CACHE_FILENAME);

			// Marks the audio service active only when it already holds the same playlist as this
			// screen.
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					audioService.setActive(true);
				}
			}

			// Gives the adapter the cache source so rows can show download and playback status;
			// onStop and onServiceDisconnected take it away again.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}

			// Syncs now, since the audio connection may have come first and synced with no cache
			// service; that earlier task then returned false without changes.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((PlaylistSource) null);
			}
		}
	};

	/**
	 * Each tick sets the current-time label from timeTextVisible and then inverts it: with the
	 * flag false the first tick hides the label and the next shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						timeTextVisible? View.VISIBLE : View.INVISIBLE);
				// Inverting after applying means the label's visibility and the flag are always
				// opposite once a tick has run.
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * Polls the service for the playback position and reschedules itself every 1000 ms while the
	 * service reports playing, so it stops on its own once playback ends or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				// Both branches pass the raw position, including -1, to the seek bar; only the
				// label differs, showing a formatted time or the fixed "0:00".
				int[] position = new int[1];
				position[0] = audioService.getPosition();
				if (position[0] != -1) {
					seekBar.setProgress(position[0]);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(position[0]));
				} else {
					seekBar.setProgress(position[0]);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText("0:00");
				}

				// Posted on the seek bar's own queue, so the delayed run happens on the UI thread.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Callers pass a fresh RequestCodes.next() code because PendingIntents whose intents differ
	 * only in extras count as equal; with flags 0 a reused code would return an existing one with
	 * its old track index.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String trackTitle, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, position, trackTitle);
		// Built with getService, so firing it starts AudioService with the PLAY action directly,
		// with no activity in between.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Static, so it needs no bound service: the play action, TRACK_INDEX, player type 2, the
	 * playlist id and the manager prefix are all written into the intent.
	 */
	private static Intent buildPlayIntent (Context context, Playlist playlist, int position, String trackTitle) {
		Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", position);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

		// With no playlist, PLAYLIST_ID is left out and the service must rely on the nested load
		// intent.
		if (playlist != null) { playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id); }

		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11956_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) { playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle); }

		// The nested PendingIntent asks the playlist manager to load PLAYLIST_FILENAME, so the
		// service can reload the playlist by itself; it gets its own request code for the reason
		// given on buildPlayPendingIntent.
		Intent loadIntent = Podcast11956_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}

	/**
	 * Builds the share text "title (artist, album, date) uri", dropping any empty part; the date
	 * is parsed by DateParser and shown with an abbreviated month, and with no title only the uri
	 * is used.
	 */
	private String describeItem(AudioItem audioItem) {
		String trackDescription = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackDate = audioItem.date;

				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveDate = trackDate != null && trackDate.length() > 0;
				// Example: title "Surah 1", no artist, album "Album A", a date string "2020-01-05"
				// gives "Surah 1 (Album A, Jan 5, 2020)" plus a space and the uri; the exact date
				// format follows the device locale.
				if (haveArtist || haveAlbum || haveDate) {
					trackTitle += " (";
					if (haveArtist) {
						trackTitle += trackArtist;
						if (haveAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (haveDate) {
							// Album is placed only after the artist when both exist; with an
							// artist, a date is appended after a comma whether or not an album was
							// present.
							Date dateParsed = DateParser.parse(trackDate);
							trackTitle += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
							    DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveAlbum) {
						trackTitle += trackAlbum;
						if (haveDate) {
							Date dateParsed = DateParser.parse(trackDate);
							trackTitle += ", " + DateUtils.formatDateTime(this, dateParsed.getTime(),
				                DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (haveDate) {
						Date dateParsed = DateParser.parse(trackDate);
						trackTitle += DateUtils.formatDateTime(this, dateParsed.getTime(),
                            DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_MONTH);
					}

					trackTitle += ")";
				}

				// The uri always follows the title part; if it is null, Java string concatenation
				// appends the text "null".
				if (trackTitle.length() > 0) trackTitle += " ";
				trackTitle += audioItem.uri;
				trackDescription = trackTitle;
			} else {
				// With no title, only a non-empty uri is used; a blank item leaves the description
				// empty.
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackDescription = audioItem.uri;
				}
			}
		}

		// The description always goes through the listening_to format string, so even an empty
		// description produces the resource's own text.
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Stores the request first because the dialog, the system prompt and
	 * onRequestPermissionsResult all run later and read these two fields rather than the
	 * arguments.
	 */
	private void saveWithPermission(int ringtoneType, int position) {
		permissionRequestType = ringtoneType;
		permissionItemId = position;
		// WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is asked to store the file;
		// without it, the request goes through the rationale dialog or straight to the system
		// prompt.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when Android says the user already declined once;
			// its positive button sends the same request code as the direct path.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Podcast11956.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionItemId = -1;
								break;

							default:
								permissionRequestType = -1;
								permissionItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionItemId = -1;
					}
				});
			} else {
				// ringtoneType is used as the request code, which onRequestPermissionsResult
				// matches against REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION and
				// REQUEST_SET_ALARM.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps the request code to the RingtoneManager type; an unknown code matches no case
			// and nothing is set.
			switch (ringtoneType) {
				case REQUEST_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset on the granted path too, so a later onActivityResult cannot replay an old
			// request.
			permissionRequestType = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the result comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.action.LOAD",
				null, this, Podcast11956_PlaylistManager.class);
		loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// onCreate passes DateUtils.DAY_IN_MILLIS normally and 0 when the track info dialog was
		// showing; onRestart passes a day; how the age is applied is up to the manager.
		loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Callback from the metadata tasks; all dialog work is posted to the handler so it runs on the
	 * UI thread whichever thread calls back.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared right away so a save during the posted gap no longer stores GETTING_TRACK_INFO,
		// and onCreate will not treat the dialog as pending.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null) return;
		// The progress dialog is removed before the info dialog is shown, so the two never appear
		// together.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);

				String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
				// With no info or the empty info, only the item's title and description are shown,
				// and artist, album, year and stream lines stay empty and hidden.
				if (info == null || info == ShoutcastInfo.empty()) {
					trackTitle = item.title;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackShoutcast = "";
					trackDescription = item.description;
				} else {
					// Stream details are joined with the platform line separator; the stream's
					// song title is added two lines below the item title when present.
					String lineBreak = System.getProperty("line.separator");
					trackTitle = item.title;
					if (info.getSongTitle().length() > 0) {
						trackTitle += lineBreak + lineBreak + info.getSongTitle();
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// The stream section lists online or offline status, current and unique
					// listeners, peak, maximum and bitrate, one per line, all from resource
					// formats.
					trackShoutcast =
						getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineBreak +
						getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + lineBreak +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
						getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
						getString(R.string.metadata_bitrate, info.bitrate);
					trackDescription = item.description;
				}

				trackInfoTitle = trackTitle;
				trackInfoArtist = trackArtist;
				trackInfoAlbum = trackAlbum;
				trackInfoYear = trackYear;
				trackInfoShoutcast = trackShoutcast;
				trackInfoDescription = trackDescription;
				// The scroll offset is reset so a new dialog opens at the top; onPrepareDialog
				// scrolls to this value.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * The same click listener gets both buttons, so each listener must switch on the button id;
	 * back or an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * For sound settings on API 23 and later: the system write-settings screen is opened for this
	 * package, and onActivityResult checks canWriteSettings and, if allowed, carries on to
	 * saveWithPermission.
	 */
	private void requestWriteSettings(int ringtoneType, int position) {
		permissionRequestType = ringtoneType;
		permissionItemId = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						// Settings.ACTION_MANAGE_WRITE_SETTINGS needs a package: uri so the system
						// screen opens on this app's toggle.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package name in the uri has to match the application id for the
						// settings screen to show the right app.
						permissionIntent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestType = -1;
						permissionItemId = -1;
						break;

					default:
						permissionRequestType = -1;
						permissionItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestType = -1;
				permissionItemId = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the audio service without losing its place. If the
	 * service holds neither our current playlist nor one that isSamePlaylist the loaded one, this
	 * returns and leaves the service alone. A service with no playlist gets the loaded one with no
	 * index or state carried over.
	 */
	private void setLoadedPlaylistState(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaults();
				// When the service still holds our current playlist, no index is carried over;
				// only the playback state is copied below.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) return;

					// Carry the service's current track over to the reloaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3, but its current item now sits at 5 in the
					// reloaded list; indexOf finds 5, and a failed match falls back to a uri
					// search, and then to -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) index = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}

					// An index of -1 or one past the end leaves the loaded playlist's own current
					// index untouched.
					if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
				}

				// State comes from the service itself, so a reload while playing keeps showing the
				// playing state.
				loadedPlaylist.state = audioService.getState();
			}

			// Reached when the service had no playlist or the playlists matched; the early return
			// above is the only way the service keeps its old playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and to our playlist, then stores the mode's enum name under
	 * REPEAT_MODE with commit, which writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		// The preferences file name is fixed and differs from this activity's getPreferences file,
		// so the repeat mode lives apart from the scroll position.
		SharedPreferences preferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// A null or empty message only changes the mode; the menu items pass null and get no
		// toast.
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is reused, so quick repeated taps replace the visible text instead of
				// queuing several toasts.
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Stores the text in statusText, which is saved in the bundle, then shows it; the view is
	 * found lazily and cached until playTrack or onStop clears it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Sets the current index, hands the whole playlist to the service, then starts it with a PLAY
	 * intent; nothing happens if the adapter has no item at that index or the service is not yet
	 * bound.
	 */
	private void playTrack(int index) {
		// The playlist's index is set even when no item is played, so the list still highlights
		// the chosen row.
		if (playlist != null) playlist.setCurrentIndex(index);

		// The item comes from the adapter rather than the playlist, so it reflects whatever
		// playlist the adapter currently holds.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null
			? adapter.getItem(index)
			: null;

		if (audioItem != null && audioService != null) {
			// The service gets our playlist object before the intent, so TRACK_INDEX is read
			// against this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);

			// getCacheIndex's value for the uri is sent as SEEK_TO: a stored 42000 becomes SEEK_TO
			// 42000, while a negative value adds no extra and playback starts from the service's
			// default.
			if (cacheService != null) {
				int savedPosition = cacheService.getCacheIndex(audioItem.uri);
				// 0 counts as a saved value here, while the rewind menu only treats values above 0
				// as worth offering.
				if (savedPosition >= 0) {
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", savedPosition);
				}
			}

			startService(playIntent);

			// Dropped so setTrackTitle looks the view up again next time.
			trackTitleView = null;

			// Binding with the play intent is a fallback when onStart's bind has not connected; it
			// reuses audioServiceBindRequested so onStart does not bind again.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for ringtones only; each failure shows a toast, and success starts
	 * SetRingtoneService.
	 */
	private void setAsSound(int itemId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					// Live streams have no fixed file to store, so every sound type is refused for
					// them.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist's asset folder and the RingtoneManager type go to
						// SetRingtoneService, which reports back with the RINGTONE_SET or ERROR
						// broadcast registered in onStart.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts in setAsSound.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		// Any other type throws IllegalArgumentException; each caller in this class passes one of
		// the three handled types.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Returns "podcast_event", the lower-cased prefix plus a suffix.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist template with the id, modes and detail activity, stores it in the
	 * manager's static slot, then sends EXPAND with the four resource arrays so the service can
	 * fill and save it.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		boolean shouldSave = true;
		Intent playlistIntent = new Intent(
			"com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.action.EXPAND",
			null, context, Podcast11956_PlaylistManager.class);
		// This expander is not filled from resources, unlike onCreate's; the manager does the
		// expansion from the array ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast11956/podcast_playlist_11";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11956_Episode";
		// The template must be stored before startService, so the manager finds it when the EXPAND
		// intent arrives.
		Podcast11956_PlaylistManager.setLoadedPlaylist(expander.build());
		playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11956_track_files);
		playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11956_track_titles);
		playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11956_track_descriptions);
		playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11956_track_types);
		playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// With SAVE_AFTER_EXPANDING true the manager saves the result itself, which is why the
		// EXPANDED handler does not call savePlaylist.
		playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", shouldSave);
		startService(playlistIntent);

		// The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR with
		// status ERROR_EXPANDING.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time, or updates it with the current playlist and cache
	 * service, restores the saved scroll position, then starts any pending autoplay track if a
	 * service is bound.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

		// The adapter is created with this activity as both the click and context-menu listener;
		// cacheService may still be null, in which case cacheConnection supplies it later.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
				R.layout.podcast_list_row_podcast11956);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) adapter.setCacheSource(cacheService);
			}
		}

		// Runs after every playlist change, so a refresh scrolls back to the row saved by
		// saveScrollPosition.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts if the service is stopped, or if
				// it is paused on a different playlist.
				if (audioService.isStopped() ||
					audioService.isPaused() && !playlistMatches) {
					playTrack(autoPlayTrack);
				}

				// Cleared even when the track was not started, so an autoplay request is tried
				// only once, on the first pass with a playlist and a service.
				autoPlayTrack = -1;
			} else if (restoreTrackPending) {
				boolean playlistMatches =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !playlistMatches) {
					playTrack(0);
				}
			}

			// Cleared only inside this block; without a bound service the flag waits for
			// onServiceConnected.
			restoreTrackPending = false;
		}
	}

	/**
	 * Reads LIST_INDEX from the activity's private preferences, defaulting to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
	 * state name and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
			// visible, such as in an empty list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						// state.name() assumes the playlist's state is set; its enum name is what
						// gets stored.
						editor.putString(PLAYER_STATE, playlist.state.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds a playlist that isSamePlaylist ours; the receivers
	 * and the prev and next buttons use this to choose between the service and local index moves.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts from SEQUENTIAL, so with that value it returns SEQUENTIAL to every caller.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Below API 23 the WRITE_SETTINGS permission is granted at install time, so only API 23 and
	 * later need Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED passes; read-only or shared storage counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expanding the refresh item's action view shows the progress; without the menu item yet, the
	 * request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending even without a menu item, so a later menu build does not show stale
	 * progress.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * The manager reads the playlist from its static slot rather than the intent, so
	 * setLoadedPlaylist must come before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.action.SAVE",
				null, this, Podcast11956_PlaylistManager.class);
		saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The same object stays shared, so changes made before the save runs are written too.
		Podcast11956_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Opens the episode screen at the tapped row, with the playlist handed over through the
	 * manager's static slot; AdLoader.showThen gets an AdLoadCallback built around the intent.
	 */
	@Override
	public void onEpisodeClick(int position) {
		// Negative positions, including RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		Intent intent = new Intent(this, Podcast11956_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast11956_PlaylistManager.setLoadedPlaylist(playlist);
		// Intent.FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task rather than
		// stacking another.
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	/**
	 * Builds the row's long-press menu: remote items not yet cached get download, stream and
	 * playback entries based on cache status; other items get play, pause, stop, rewind and delete
	 * based on playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service only the header and the share entry appear, since
			// every other entry needs cache status.
			if (cacheService != null) {
				// Remote items that are not local files and whose file is not cached take this
				// branch; items in the cache use the branch below.
				if (item != null && item.isRemote() && !item.isLocalFile() &&
					!cacheService.isFileCached(item.uri)) {
					if (downloadEnabled) {
						// Offer a download only when the item isn't already queued, downloading, downloaded or playing
						CacheItem.CacheStatus downloadStatus = cacheService.getStatus(item.uri);
						boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
							&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
							&& downloadStatus != CacheItem.CacheStatus.PLAYING;
						// Example: status NONE offers both download entries; STREAMING offers only
						// a plain download; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offer
						// neither.
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								contextMenu.add(CONTEXT_GROUP_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}

							contextMenu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only while the status is DOWNLOADING, and it does not depend
					// on downloadEnabled.
					if (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						contextMenu.add(CONTEXT_GROUP_DOWNLOAD_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing; QUEUED, NONE and others allow it.
					CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
					boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						contextMenu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					// Pause, stop and service-side rewind apply only to the service's current item
					// on this same playlist.
					boolean playlistMatches = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
					boolean hasServiceState = playlistMatches && playlist.isCurrentIndex(position);
					if (hasServiceState && audioService.isPlaying()) {
						contextMenu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					if (hasServiceState && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}

					} else if (cacheService.getCacheIndex(item.uri) > 0) {
						contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

				} else {
					// Here playback entries follow playlist.state rather than service calls, so
					// the row's menu matches what the list shows.
					boolean playlistMatches = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
					boolean hasServiceState =
						playlistMatches && playlist.isCurrentIndex(position);
					// Play is shown for any row except the current one while it is Playing; pause
					// covers Playing and Preparing, and stop covers any state but Stopped.
					AudioService.PlaybackState playbackState = playlist.state;
					if (!hasServiceState || playbackState != AudioService.PlaybackState.Playing) {
						contextMenu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}

					if (hasServiceState) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							contextMenu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							contextMenu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}

					} else if (cacheService.getCacheIndex(item.uri) > 0) {
						contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items whose file is in the cache.
					if (item != null && cacheService.isFileCached(item.uri)) {
						contextMenu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid position, even when the cache service is not bound.
			if (shareInContextEnabled) {
				contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11956_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this,
			"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles only the write-settings screen result: if the permission is now granted and a
	 * request is pending, it continues to the storage check in saveWithPermission; otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					// Both fields must still be set; a rotation before the result would have lost
					// them, since they are not saved in the bundle.
					if (permissionRequestType != -1 && permissionItemId != -1) {
						saveWithPermission(permissionRequestType, permissionItemId);
					}
				} else {
					permissionRequestType = -1;
					permissionItemId = -1;
				}
				break;
		}

		// Every request code, handled or not, is passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons: play, pause and stop go to the service as intents, prev and
	 * next go to the service only when it is playing this playlist, and the repeat button cycles
	 * modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 with no playlist; the service is given
				// our playlist first, so the index refers to it.
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			// When the service holds another playlist, prev and next only move our index and
			// redraw the list, without touching playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Works out the opposite shuffle mode and its message into locals that stay in this
			// block.
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				String modeMessage = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				String modeMessage = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
			// counts as OFF, so the first tap picks ONE_TRACK.
			Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Runs the chosen context action; the item id is the playlist position given in
	 * onCreateItemContextMenu, and the group id picks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of NO_POSITION (-1) goes straight to the superclass.
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Sends the describeItem text through ACTION_SEND; an empty description is
				// replaced by listening_to with the app name.
				case CONTEXT_GROUP_SHARE: {
					if (!shareInContextEnabled) break;

					String trackDescription;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackDescription = describeItem(audioItem);
							// describeItem wraps the text in the listening_to format, so this
							// fallback only applies when that format itself comes out empty.
							if (trackDescription.length() == 0) {
								String appName = ActivityUtils.getAppName(this, accentColor);
								trackDescription = getString(R.string.listening_to, appName);
							}

							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					break;
				}

				// The three sound cases first need WRITE_SETTINGS, asked for through the settings
				// screen; with it granted they go on to the storage permission in
				// saveWithPermission.
				case CONTEXT_GROUP_RINGTONE_SET: {
					if (!ringtoneEnabled) {
						break;
					} else if (!canWriteSettings()) {
						requestWriteSettings(REQUEST_SET_RINGTONE, position);
					} else {
						saveWithPermission(REQUEST_SET_RINGTONE, position);
					}

					break;
				}

				case CONTEXT_GROUP_NOTIFICATION_SET: {
					if (!notificationEnabled) {
						break;
					} else if (!canWriteSettings()) {
						requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
					} else {
						saveWithPermission(REQUEST_SET_NOTIFICATION, position);
					}

					break;
				}

				case CONTEXT_GROUP_ALARM_SET: {
					if (!alarmEnabled) {
						break;
					} else if (!canWriteSettings()) {
						requestWriteSettings(REQUEST_SET_ALARM, position);
					} else {
						saveWithPermission(REQUEST_SET_ALARM, position);
					}

					break;
				}

				case CONTEXT_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only remote, non-live items are downloaded; with no bound cache service
						// a DOWNLOAD intent starts the service instead, with AUTOPLAY false.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false);
							} else {
								Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}

					break;
				}

				case CONTEXT_GROUP_DOWNLOAD_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// A new request code keeps this play PendingIntent separate from
								// those made for other rows, so the right TRACK_INDEX fires when
								// the download finishes.
								int requestId = RequestCodes.next();
								PendingIntent pendingIntent = buildPlayPendingIntent(this,
									playlist, position, audioItem.title, requestId);
								// The PendingIntent goes to the cache service to fire after the
								// download, which starts playback of this row through
								// AudioService.
								if (pendingIntent != null) {
									if (cacheService != null) {
										cacheService.startDownloadWithOptions(audioItem.uri,
											false, true, pendingIntent);
									} else {
										Intent playIntent = new Intent(
											"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
										playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
										playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
										playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(playIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					break;
				}

				case CONTEXT_GROUP_DOWNLOAD_CANCEL: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				// Play and stream share one path: playTrack hands the playlist to the service, and
				// the service decides how to reach the uri.
				case CONTEXT_GROUP_PLAY:
				case CONTEXT_GROUP_STREAM: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case CONTEXT_GROUP_PAUSE: {
					boolean playlistMatches = audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop are sent only for the current row of the matching playlist; a
					// stale menu for another row does nothing.
					if (playlistMatches && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					}

					break;
				}

				case CONTEXT_GROUP_STOP: {
					boolean playlistMatches = audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistMatches && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					}

					break;
				}

				// For the current row the service seeks to 0 and the stored cache value is reset;
				// for other rows only the stored value is reset, so playTrack will send SEEK_TO 0
				// next time.
				case CONTEXT_GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean handledRewind = false;
						if (playlistMatches && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							handledRewind = true;
							if (cacheService != null) {
								// playlist.getUri is used here instead of the item, so this case
								// does not need a non-null AudioItem.
								cacheService.setCacheSize(playlist.getUri(position), 0);
							}
						} else if (cacheService != null){
							cacheService.setCacheSize(playlist.getUri(position), 0);
							handledRewind = true;
						}

						if (handledRewind) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				// Deletes the cached file directly, or with an unbound service sends a DELETE
				// intent; the DELETED broadcast then shows a toast.
				case CONTEXT_GROUP_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								startService(downloadIntent);
							}
						}
					}

					break;
				}

				// Only stores the item and shows the progress dialog; onPrepareDialog for
				// DIALOG_PROGRESS starts the metadata fetch.
				case CONTEXT_GROUP_EPISODE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}

					break;
				}

				// Unknown groups go to the superclass; every handled group returns true.
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores the dialog and status state, then loads the playlist: through the
	 * manager when the resources can be expanded, or built directly from the four arrays
	 * otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11956_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = ActivityUtils.getThemeColor(this);

		// wasShowingTrackInfo is also true when a fetch was still running at save time, so the
		// dialog state below counts either case.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = wasShowingTrackInfo;
			// Restoring lastBadHtml keeps the skip-stream-lookup decision across recreation.
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the saved title back on the view before any broadcast can change it.
			if (statusText != null) setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The autoplay extra is honoured only on a fresh start, so recreation after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Any restore request is cleared here; autoPlayTrack alone can trigger a start in
		// refreshAdapter or the connection callback.
		restoreTrackPending = false;
		// If the manager is already loading or expanding, no new request is sent; its result
		// arrives through the receiver registered in onStart.
		if (!Podcast11956_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast11956_track_types, R.array.Podcast11956_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A DAY_IN_MILLIS age normally, 0 when the track info dialog was open or pending;
				// refreshNeeded keeps the refresh item in the menu.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A non-expandable playlist is built at once from the resource arrays;
				// refreshAdapter may run before a service is bound, in which case autoplay waits
				// for onServiceConnected.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast11956/podcast_playlist_11";
				expander = expander.fromResources(this, R.array.Podcast11956_track_files,
					R.array.Podcast11956_track_titles,
					R.array.Podcast11956_track_descriptions,
					R.array.Podcast11956_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11956_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag still has to be
			// computed so the refresh item and onStop saving behave the same.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast11956_track_types, R.array.Podcast11956_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already running shows its progress; the EXPANDED or error broadcast
			// will stop it.
			if (Podcast11956_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation of the default display at creation, kept in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
	}
	/**
	 * Managed dialogs: the track info dialog is built once and filled by onPrepareDialog, and the
	 * progress dialog's cancel also cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with a null parent because AlertDialog gives it its own layout
				// parameters; the view is kept for onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the task with interruption and removes the dialog so the next
				// showDialog builds a new one; if no task is set, the dialog is only cancelled.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}
	/**
	 * Inflates the options menu, keeps or removes the share and refresh items, and replays a
	 * pending refresh spinner once refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// shareMenuEnabled forces the share item into the toolbar with its icon; otherwise the
		// item is removed.
		if (shareMenuEnabled) {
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

		// refreshMenuItem is saved only while refresh is needed; a null value makes
		// startRefreshProgress keep the request pending.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the superclass's three-argument variant with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}
	/**
	 * Cancels any metadata fetch so showTrackInfo is not posted after the activity is gone, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Handles the toolbar menu; any item not handled here, including the two shuffle items, goes
	 * on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// goto_current_track opens the episode screen only when the service holds the same
				// playlist and has a current index.
				boolean isCurrentTrack = false;
				int position = -1;
				if (playlist != null && audioService != null) {
					isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					position = playlist.getCurrentIndex();
				}

				if (isCurrentTrack && position != RecyclerView.NO_POSITION) {
					Intent intent = new Intent(this, Podcast11956_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", position);
					Podcast11956_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expanding so refreshAdapter can bring the
				// list back to the same row afterwards.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else itemHandled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else itemHandled = false;
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else itemHandled = false;
				break;
			}

			// Both shuffle items set itemHandled to false, so they go on to the superclass.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				itemHandled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				itemHandled = false;
				break;
			}

			case R.id.share: {
				String trackDescription = "";
				boolean hasService = audioService != null;
				// While the service is active, the share text is its now-playing text plus the
				// current uri, skipping the no_track placeholder; otherwise describeItem of our
				// current item is used.
				if (hasService && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (trackDescription.length() > 0) trackDescription += " ";
						trackDescription += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
					trackDescription = describeItem(playlist.getCurrentItem());
				}

				// A share with nothing to describe still sends listening_to with the app name.
				if (trackDescription.length() == 0) {
					String appName = ActivityUtils.getAppName(this, accentColor);
					trackDescription = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}

			default:
				itemHandled = false;
				break;
		}

		// The superclass is asked only when this switch did not handle the item.
		return itemHandled || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the scroll position on every pause so a later refreshAdapter restores it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}
	/**
	 * For DIALOG_TRACK_INFO it fills the stored fields into the view; for DIALOG_PROGRESS it
	 * starts the metadata task for trackInfoItem, whose listener calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View heading, line;
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section hides its heading, line and text together when the value is empty,
				// so no empty heading is left.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoYear); text.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) { text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog lays out its text;
						// otherwise the saved offset would be clamped to the old content height.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// With no item, nothing is fetched and the dialog is removed on a later message.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams use StreamInfoTask on the uri, but only when isNewHtml says the uri
				// is not the last one that failed; a repeat of it shows the dialog without stream
				// details.
				if (item.type.isLiveStream()) {
					// The listener hands its info straight to showTrackInfo.
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					// For non-stream items the listener ignores the info and passes the empty
					// info, so only title and description are shown.
					final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(ShoutcastInfo info) {
							// showTrackInfo clears trackInfoTask and trackInfoItem, ending the
							// pending state that onSaveInstanceState stores.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					};

					// Asset items are opened through the AssetManager, and the file descriptor
					// goes to AssetInfoTask.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;
						try {
							String trackUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "001.mp3" open "audio/001.mp3"; a
							// null or empty folder uses the uri as it is.
							if (folder != null && !"".equals(folder)) { trackUri = folder + "/" + trackUri; }

							AssetFileDescriptor fd = getAssets().openFd(trackUri);
							assetInfoTask.execute(fd);
						} catch (IOException ex) {
							// A missing asset clears the fetch state, then removes the progress
							// dialog and shows could_not_load_file with the uri on a posted
							// message.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										String message = getString(R.string.could_not_load_file, item.uri);
										Toast.makeText(Podcast11956.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						MetadataTask metadataTask = new MetadataTask(infoListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
				}
			} else {
				// Removal is posted rather than done inside onPrepareDialog, so the dialog is
				// dropped on a later message.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}
	/**
	 * goto_current_track is visible only when the service holds this playlist and it has a current
	 * index, the same check onOptionsItemSelected makes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean isCurrentTrack = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}

			gotoItem.setVisible(isCurrentTrack && trackIndex != RecyclerView.NO_POSITION);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Each REQUEST_SET_* code, granted, sets the sound for the stored permissionItemId; a denial
	 * does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset after every result, including other request codes passed to the superclass, so an
		// earlier pending sound request is dropped too.
		permissionRequestType = -1;
		permissionItemId = -1;
	}
	/**
	 * When returning from the background, an expandable playlist is refreshed: status EXPANDED
	 * expands again and SAVED reloads with a one-day age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable playlists are built from resources and need no refresh.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11956_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	/**
	 * Set here and reset in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves the dialog, fetch and status state that onCreate reads back; trackInfoItem is stored
	 * only while a fetch is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate treats a stored fetch item as a showing dialog, which makes the playlist load
		// use age 0.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}
	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four local
	 * receivers; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read again on each start so changes made in PodcastPreferences
		// take effect.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The bind uses a START action with player type 2; onServiceConnected then hands over the
		// playlist.
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent bindIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// startService before bindService keeps the cache service running after onStop unbinds, so
		// downloads continue in the background.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);
			// The cache service is started from the application context.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.switchFile(AUDIO_CACHE_FILENAME);
			cacheService.preloadFile(PLAYLIST_CACHE_FILENAME);
		}

		// Each receiver is created only when null, so an onStart without a matching onStop does
		// not register it twice.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_AUDIO_CACHE_DOWNLOADED);
			filter.addAction(BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
			filter.addAction(BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
			filter.addAction(BROADCAST_AUDIO_CACHE_DELETED);
			filter.addAction(BROADCAST_AUDIO_CACHE_LOADED);
			filter.addAction(BROADCAST_AUDIO_CACHE_CANCELLED);
			filter.addAction(BROADCAST_AUDIO_CACHE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// AudioServiceReceiver acts only while isPlayingThisPlaylist is true, so broadcasts about
		// another playlist are ignored.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BASE_AUDIO_BROADCAST_STATE_CHANGED);
			filter.addAction(BASE_AUDIO_BROADCAST_TEXT_CHANGED);
			filter.addAction(BASE_AUDIO_BROADCAST_POSITION_CHANGED);
			filter.addAction(BASE_AUDIO_BROADCAST_TRACK_CHANGED);
			filter.addAction(BASE_AUDIO_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// SetRingtoneService reports through RINGTONE_SET and ERROR, matching what setAsSound
		// started.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// The playlist manager's broadcasts carry load, save and expand results; LOADED and
		// EXPANDED replace this screen's playlist.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services and unregisters every receiver.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy avoids a second SAVE request for the same
		// file.
		if (playlistExpandable && !Podcast11956_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// audioService itself is kept after unbinding and cleared in onDestroy.
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter's cache source is removed before unbinding, so rows stop reading from the
		// service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheSource((PlaylistSource) null);

		// requestSave runs before cacheService is cleared below, so it still gets the instance.
		AudioCacheService.requestSave(this, cacheService);

		// All three cache fields are cleared together so the next onStart binds again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped and looked up again after the next start; the refresh spinner
		// is stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	/**
	 * A swatch of -1 is ignored, so toolbarColor keeps its previous value.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) toolbarColor = swatch;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Raw AsyncTask that walks each playlist item in the background, matching cache status and
	 * auto-save flags to files on disk and to the audio service's current item, then redraws the
	 * list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}
		/**
		 * Returns a Boolean, true when any status or flag was changed; onPostExecute uses it to
		 * decide whether to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			// A local copy keeps the scan on one service even if onStop clears the field.
			final AudioCacheService cacheService = Podcast11956.this.cacheService;
			// Stays false when the playlist or cache service is missing, so nothing is redrawn.
			boolean needRefresh = false;
			if (playlist != null && cacheService != null) {
				// Without available storage no file is checked, so every auto-saved entry loses
				// autoSave and every DOWNLOADED entry is reset to NONE.
				boolean handleDownloads = StorageUtils.isStorageAvailable();
				boolean autoStart = StorageUtils.isDownloadQueueEnabled();

				// With a bound service, playback status is synced as well; the branch further down
				// only matches files.
				if (audioService != null) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the playlists differ, the later continue skips the playback step for
					// every item whatever matches is.
					AudioItem currentTrack = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on each pass so onStop's cancel ends the scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean matches = item.isSameAs(currentTrack);
						// Only items the cache already knows are checked against the disk; others
						// skip to the playback step.
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							boolean fileExists;

							// An auto-saved entry whose file is gone, or that cannot be checked
							// because isStorageAvailable() is false, loses autoSave.
							if (cacheItem.autoSave) {
								fileExists = false;
								if (handleDownloads && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = cacheService.getFilePath(cacheItem.fileName);
									File file;
									file = new File(filePath);
									fileExists = file.exists();
								}

								if (!fileExists) {
									cacheService.setAutoSave(uri, false);
									needRefresh = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// A DOWNLOADED entry whose file exists is marked autoSave; a
								// missing one is reset to NONE; either way the list is redrawn.
								fileExists = false;
								if (handleDownloads && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = cacheService.getFilePath(cacheItem.fileName);
									File file;
									file = new File(filePath);
									fileExists = file.exists();
								}

								if (fileExists) {
									cacheService.setAutoSave(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}

								// Set in both outcomes, since each changes what the row shows.
								needRefresh = true;
							}

							// cacheItem.status was read before the changes above, so an entry just
							// reset to NONE is still handled as DOWNLOADED here.
							CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
							// Queued downloads restart only when isDownloadQueueEnabled() allows it, and
							// never for live streams.
							if (autoStart && cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									cacheService.startDownload(item.uri, false);
								}
							} else if (cacheItemStatus == CacheItem.CacheStatus.PLAYING || cacheItemStatus == CacheItem.CacheStatus.STREAMING) {
								// Example: a row marked PLAYING that is not the service's current
								// item, or is on another playlist, becomes STOPPED.
								if (!playlistMatches || !matches) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									needRefresh = true;
								}
							}
						}

						// Only the service's current item on this playlist goes on to the
						// playback-status step.
						if (!playlistMatches || !matches) continue;

						// Playing sets STREAMING or PLAYING by the service's isStreaming; paused
						// sets PAUSED; a stopped service leaves the status as it is.
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
							}

							needRefresh = true;
						} else if (audioService.isPaused()) {
							// PAUSED replaces any earlier status for the current item.
							cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
							needRefresh = true;
						}
					}

				} else {
					// Without a service only the disk checks run; PLAYING and STREAMING statuses
					// are left unchanged.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							boolean fileExists;

							if (cacheItem.autoSave) {
								fileExists = false;
								if (handleDownloads && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = cacheService.getFilePath(cacheItem.fileName);
									File file;
									file = new File(filePath);
									fileExists = file.exists();
								}

								if (!fileExists) {
									cacheService.setAutoSave(uri, false);
									needRefresh = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								fileExists = false;
								if (handleDownloads && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String filePath = cacheService.getFilePath(cacheItem.fileName);
									File file;
									file = new File(filePath);
									fileExists = file.exists();
								}

								if (fileExists) {
									cacheService.setAutoSave(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}

								needRefresh = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService1 = cacheService;
			}

			// Boxed to Boolean and unboxed in onPostExecute.
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the UI thread once doInBackground returns, and only if the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean needRefresh = (Boolean) o;
			// A task cancelled by onStop never redraws, even if it had changed statuses.
			if (isCancelled()) return;
			if (needRefresh && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Turns cache service broadcasts into list redraws, toasts or a new sync; it stays registered
	 * only between onStart and onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Status changes only redraw the rows and return, since the adapter reads status from
			// the cache source.
			if (BROADCAST_AUDIO_CACHE_STATUS_CHANGE.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			// DOWNLOADED and ALREADY_IN_CACHE are handled together; the row's index is looked up
			// by uri and the result is not used further.
			boolean downloaded = BROADCAST_AUDIO_CACHE_DOWNLOADED.equals(action);
			boolean indicateFileName = downloaded ||
				BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE.equals(action);
			if (indicateFileName) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if (BROADCAST_AUDIO_CACHE_DELETED.equals(action)) {
				// The deletion toast is shown only for uris in this playlist, since the cache
				// service is shared with other screens.
				String fromUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUrl) != -1) {
						Toast.makeText(Podcast11956.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (BROADCAST_AUDIO_CACHE_LOADED.equals(action)) {
				// Only the two files this screen uses start a new sync; loads of other screens'
				// cache files are ignored.
				String loadedName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (loadedName != null && (loadedName.equals(AUDIO_CACHE_FILENAME) || loadedName.equals(PLAYLIST_CACHE_FILENAME))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_AUDIO_CACHE_ERROR.equals(action)) {
				String description = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (description != null && description.length() > 0) {
					Toast.makeText(Podcast11956.this, description, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies audio service broadcasts to this screen, but only while isPlayingThisPlaylist is
	 * true.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			// Broadcasts about another playlist are ignored entirely, including position and error
			// updates.
			if (isPlayingThisPlaylist()) {
				if (BASE_AUDIO_BROADCAST_STATE_CHANGED.equals(broadcast)) {
					String stateName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
					int playerTypeValue = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if (BASE_AUDIO_BROADCAST_POSITION_CHANGED.equals(broadcast)) {
					if (seekBar != null) {
						// The SEEK_POSITION value goes straight to the seek bar and is shown in
						// the time label via TimeFormatter, defaulting to 0.
						int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				} else if (BASE_AUDIO_BROADCAST_ERROR.equals(broadcast)) {
					String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
					if (message != null) setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: LOADED and EXPANDED replace the playlist,
	 * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistIsCurrent;
			boolean saving;
			String broadcast = intent.getAction();
			boolean playlistLoaded = "com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast);
			// On LOADED, the new playlist is adopted with repeat reset to OFF, the service's place
			// is carried over, the list is redrawn and the playlist is saved.
			if (playlistLoaded) {
				// Worked out against the old playlist before it is replaced: true when the service
				// has no playlist or it isSamePlaylist the one shown until now.
				playlistIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager puts its result in a static slot; a null result leaves the current
				// playlist and menu as they are.
				Playlist newPlaylist = Podcast11956_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshAdapter so the list draws the carried-over index and
					// state.
					setLoadedPlaylistState(playlist);
					refreshAdapter();
					// The loaded playlist is written back right away, with its reset repeat and
					// shuffle modes.
					savePlaylist();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				return;
			}

			// When no saved playlist could be loaded, it falls back to expanding from the resource
			// arrays.
			playlistLoaded = "com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast);
			if (playlistLoaded) {
				expandPlaylist();
				return;
			}

			// EXPANDED does the same as LOADED except for the save, which the manager did already
			// because of SAVE_AFTER_EXPANDING; it then stops the spinner.
			boolean expanded = "com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast);
			if (expanded) {
				playlistIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast11956_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setLoadedPlaylistState(playlist);
					refreshAdapter();
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner is stopped even when the manager's slot was empty.
				stopRefreshProgress();
			} else {
				// SAVED needs no action; only an ERROR broadcast reads the STATUS extra.
				saving = "com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast);
				if (!saving) {
					saving = "com.zalnodor.murottalalquran.quranmp3.Podcast11956.PlaylistManager.broadcast.ERROR".equals(broadcast);
					if (saving) {
						String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
						if (statusName != null) {
							// PlaylistStatus.valueOf throws IllegalArgumentException for a name
							// that matches no constant; only ERROR_EXPANDING has an effect.
							PlaylistStatus status = PlaylistStatus.valueOf(statusName);
							switch (status) {
								case ERROR_EXPANDING:
									stopRefreshProgress();
									break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive compares the
	 * action with both and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
