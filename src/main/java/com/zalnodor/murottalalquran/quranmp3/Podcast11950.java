/*
 * Shows one podcast's episode list in a RecyclerView, plays episodes through a bound AudioService
 * and tracks downloads through a bound AudioCacheService. The Playlist is either built straight
 * from resource arrays in onCreate, or comes from Podcast11950_PlaylistManager, which loads,
 * expands and saves it in the background and reports back by local broadcast to
 * PlaylistManagerReceiver. A playlist arriving from the manager goes to the service through
 * updateServicePlaylist and to the adapter through setupAdapter. onStart binds both services and
 * registers four local receivers, and onStop undoes each of them, so the two must stay paired. Row
 * context menus are built from cache and playback state and dispatched by group id in
 * onContextItemSelected, with ringtone actions passing through a write-settings then storage
 * permission chain held in pendingGroupId and pendingItemId. CacheSyncTask reconciles cache
 * entries with the playlist when either service connects or one of its cache files loads.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives transport-button clicks itself, and row clicks and context-menu creation from
 * PlaylistAdapter, which setupAdapter constructs with this activity as both listeners.
 */
public class Podcast11950 extends AndromoActivity
    implements View.OnClickListener,
    	PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context-menu group ids: onContextItemSelected switches on the group and reads the row
	 * position from the menu item id. The ringtone, notification and alarm groups also serve as
	 * permission request codes, so onRequestPermissionsResult can map a result back to the sound
	 * type.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
	 * second is the progress dialog shown while track info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Written into audioService.playerType and the PLAYER_TYPE extra whenever this screen hands
	 * its playlist to the audio service.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * Maximum age passed to loadPlaylist for a saved playlist: 86400000 ms is 24 × 60 × 60 × 1000,
	 * one day.
	 */
	private static final long DEFAULT_PLAYLIST_AGE_MILLISECS = 86400000L;
	/**
	 * File the playlist manager loads and saves this playlist under; savePlaylist, loadPlaylist,
	 * expandPlaylist and the load intent in buildPlayIntent all use this name so they address the
	 * same file.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast11950_playlist.json";

	/**
	 * Keys for values kept in the instance-state Bundle by onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/* package */ static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_NEEDS_REFRESH = "NeedRefreshAction";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Keys for the activity-private preferences written by savePlaybackState; the first-visible
	 * position is read back by restoreScrollPosition.
	 */
	private static final String STATE_FIRST_VISIBLE_POSITION = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	static final String STATE_NOW_PLAYING_TRACK_INDEX = "currentTrack";

	/**
	 * Static, so shared by every instance of this screen; when false the download entries are left
	 * out of the row context menu.
	 */
	static private boolean downloadAllowed = true;
	/**
	 * Shared checker behind isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentReachability =
		new AndromoActivity.ParentChecker();

	/**
	 * Last status or error text shown in the title view, kept so onSaveInstanceState can carry it
	 * across recreation.
	 */
	private String statusText;
	/**
	 * Set when the audio service connects and cleared in onDestroy; callers test it for null
	 * because clicks and broadcasts can arrive before the connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound follows the cache service connection, while cacheStarted marks that onStart
	 * already started and bound it, so a second onStart before the connection arrives does not
	 * bind again; onStop resets both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recent sync task; a new one is created on each service connection and on each matching
	 * cache LOADED broadcast, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track info dialog content, inflated in onCreateDialog and filled in onPrepareDialog from the
	 * trackInfo fields below.
	 */
	View trackInfoView;
	/**
	 * Track info dialog state, kept in fields and in the instance-state Bundle so a recreated
	 * activity can show the same dialog at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched, saved as a Parcelable so onCreate treats an
	 * interrupted fetch as track info to restore.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream for which the stream-info task returned no info; isNewHtml
	 * compares against it so a repeat request for that uri skips the fetch. Saved across
	 * recreation.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the resource arrays describe tracks the playlist manager has to expand; then the
	 * playlist arrives by broadcast, is saved in onStop and is reloaded or expanded again in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once both the playlist and the audio service are present;
	 * cleared once handled in onServiceConnected or setupAdapter.
	 */
	private boolean autoStart;
	/**
	 * Set when the activity is retaining state for recreation and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; null until the menu is built or when needsRefresh is
	 * false, which startRefreshAnimation checks.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested while refreshItem was null, so onCreateOptionsMenu
	 * can start it once the item exists.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Whether the track info dialog is on screen; cleared by its OK and cancel handlers and saved
	 * so recreation can reopen it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistSource cacheStatusSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/** Megosztási szöveg előállításához szükséges. */
	int appLinkType = -1;
	/**
	 * Ringtone request waiting on a permission step: the action group and the row position. -1
	 * means none, and each outcome of the permission dialogs resets both.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;
	/**
	 * Default play mode, reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/** Hibaüzenetek megjelenítésére szolgál. */
	private Toast toast = null;
	private int defaultTextColor = 0xdfffffff;
	private int defaultTitleColor = 0xdfffffff;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind again
	 * before onServiceConnected sets serviceBound; onStop clears both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the ringtone, notification and alarm menu actions in onContextItemSelected; while
	 * false, selecting one is consumed with no effect. Share is gated the same way by
	 * shareAllowed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/** Aktuális idő láthatósága. */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it can show and remove
	 * dialogs.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's KEY_AUTO_PLAY_TRACK extra, -1 for none; consumed by
	 * onServiceConnected or setupAdapter, whichever first has both playlist and service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio playback service, bound in onStart and in playTrack and unbound in
	 * onStop.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Three cases: the service holds the same non-empty playlist, so this screen adopts
			// the service's instance and shares its current index and state; it holds a different
			// non-empty one, which is left in place; or it holds none or an empty one, so this
			// screen's playlist is handed over.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
				}
				// A sync starts here because only now can cache statuses be compared with what the
				// service is playing.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// An explicit track from the launch intent wins over autoStart; both are cleared
				// so setupAdapter does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStart = false;
				} else if (autoStart) {
					playTrack(0);
					autoStart = false;
				}
			}
			// Rebuilds the options menu so goto_current_track visibility reflects the newly
			// connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service, which onStart both starts and binds.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this screen's own file; a LOADED
			// broadcast naming either file triggers another sync in AudioCacheServiceReceiver.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11950_cache.dat");

			// If the audio service is already on this playlist, it is marked active again.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// Lets the adapter read per-row cache status from the service.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter's cache source is cleared so rows stop reading from a service that has
			// gone away.
			cacheBound = false;
			cacheStatusSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, giving a blink;
	 * timeVisible holds the visibility to apply on the next tick.
	 */
	private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service for the playback position, shows it on the seek bar and time label, and
	 * reposts itself every 1000 ms while the service reports playing; once playback stops the loop
	 * ends until something posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition =
						audioService.getPosition();
					// A position of -1 is passed to the seek bar as is, while the label shows 0:00
					// instead of a formatted -1.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						// The time label is looked up lazily and cached in the field.
						if (currentTimeView == null) {
							currentTimeView =
								(TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView =
								(TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					boolean isPlaying =
						audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. The request code id keeps pending intents
	 * for different tracks apart, since the system treats intents differing only in extras as the
	 * same when the request code also matches.
	 */
	static PendingIntent makePlayPendingIntent(Context context, Playlist playlist,
			int trackIndex, String title, int id) {
		return PendingIntent.getService(context, id,
				buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the explicit PLAY intent for AudioService: track index, player type, playlist id when
	 * a playlist exists, the manager's action prefix, an optional title, and a nested
	 * PendingIntent that asks the playlist manager to load PLAYLIST_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",
				PLAYER_TYPE_PODCAST);
		if (playlist != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11950_PlaylistManager.getActionPrefix());
		// The title extra is left out for null or empty titles.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}
		// RequestCodes.next() gives the nested load PendingIntent its own request code.
		Intent loadIntent = Podcast11950_PlaylistManager.newLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds share text for one item: title, then a parenthesised part from album, artist and
	 * date, then the uri. Example: title "Ep 1", no album, artist "Host" and a parseable date give
	 * "Ep 1 (Host, <short date>) <uri>". Without a title only the uri is used; with neither the
	 * subject is empty. The result is always passed through the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String subject = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean validAlbum = album != null && album.length() > 0;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or date is
				// non-empty.
				if (validAlbum || validArtist || validYear) {
					title += " (";
					if (validAlbum) {
						title += album;
						if (validArtist) {
							title += ", " + artist;
						}
						if (validYear) {
							// The date text is parsed by DateParser and formatted as a date with
							// abbreviated names for the device locale.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils
								.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (validArtist) {
						title += artist;
						if (validYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils
								.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (validYear) {
						Date date = DateParser.parse(year);
						title += DateUtils
							.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				subject = title + item.uri;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					subject = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, subject);
	}

	/**
	 * Stores the request as pending, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale
	 * dialog or a direct permission request follows, using the group as request code so
	 * onRequestPermissionsResult knows the sound type; with it, the sound is set at once and the
	 * pending request cleared.
	 */
	private void requestStorageForRingtone(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener click =
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGroupId = -1;
							pendingItemId = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Requests with the stored group as request code, matching the direct
							// request below.
							ActivityCompat.requestPermissions(Podcast11950.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingGroupId);
							break;
						default:
							pendingGroupId = -1;
							pendingItemId = -1;
							break;
						}

					}
				};
				DialogInterface.OnCancelListener cancel =
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					click, cancel);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					groupId);
			}
		} else {
			// A group other than the three sound groups sets nothing but still clears the pending
			// request.
			switch (groupId) {
				case GROUP_RINGTONE:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing ageMilliseconds
	 * as the maximum-age extra. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long ageMilliseconds) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.action.LOAD", null,
				this, Podcast11950_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
		startService(intent);
	}

	/**
	 * Called from the info tasks' listeners and from onPrepareDialog; clears the task and pending
	 * item at once, then on the main thread swaps the progress dialog for the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item,
		final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The empty marker is compared by reference: null or ShoutcastInfo.empty()
					// shows only the item's title. Otherwise the stream's song title is appended
					// after a blank line and a five-line summary is built: status, current and
					// unique listeners, peak, max and bitrate.
					if (shoutcastInfo == null
						|| shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						String shoutcastTitle = shoutcastInfo.getSongTitle();
						if (shoutcastTitle.length() > 0) {
							trackInfoTitle = item.title
								+ newline + newline + shoutcastTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status counts as online.
						String status = Podcast11950.this.getString(
							shoutcastInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						String current = Podcast11950.this.getString(
							R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						String peak = Podcast11950.this.getString(
							R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners);
						String max = Podcast11950.this.getString(
							R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners);
						String bitrate = Podcast11950.this.getString(
							R.string.metadata_bitrate, shoutcastInfo.bitrate);
						String info =
							status + newline
							+ current + newline
							+ peak + newline
							+ max + newline
							+ bitrate;
						trackInfoShoutcast = info;
					}
					// Artist, album and year are cleared here, so their dialog sections stay
					// hidden on this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog fills the view only
					// while it is true.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * named preferences file, and shows messageText in a reused toast when it is non-empty; the
	 * options-menu callers pass null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			// A single toast is reused so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener click,
		DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, click)
			.setNegativeButton(android.R.string.cancel, click)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	/**
	 * True only when the service exists, the name is non-empty and a file exists at the path the
	 * service reports for it.
	 */
	private boolean isCacheFilePresent(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when the uri is non-null and differs from lastBad7Html. Example: with lastBad7Html null
	 * every non-null uri counts as new; after a failed fetch of uri U, only U is refused.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Stores the request as pending and asks the user to open the system write-settings screen for
	 * this package; onActivityResult then continues with the storage step if the grant was given.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener click =
		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingGroupId = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
						pendingGroupId = -1;
						pendingItemId = -1;
						break;
				}

			}
		};

		DialogInterface.OnCancelListener cancel =
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		};

		showPermissionDialog(message, click, cancel);
	}

	/** Átadja az új lejátszási listát a szolgáltatásnak, ha az ugyanazt a listát játssza. */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// A different playlist on the service is left alone. For the same playlist the service's
		// current track is carried over: its index is kept when the item there still matches the
		// service's current item, otherwise the current item is looked up in the new list, by item
		// and then by uri. Example: service on index 3 whose item now sits at 5 gives index 5. The
		// state is then copied and the new playlist handed over; a service with no playlist just
		// receives it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaults();
				// With the very same instance there is nothing to remap, only the state copy
				// below.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
						!AudioItem.areSame(
						servicePlaylist.getItem(currentTrack),
						audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new playlist's own index in
					// place.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	/**
	 * Keeps the text for instance state and shows it in the title view, which is looked up lazily
	 * and skipped if the layout lacks it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, then needs both the adapter's item at that index and a
	 * connected service. It hands the playlist to the service and sends a PLAY intent; when the
	 * cache knows a resume position for the item (getCacheIndex ≥ 0) it is sent as SEEK_TO. If not
	 * yet bound, the same intent is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getCacheIndex(item.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);

			// Dropping the cached title view makes setStatusText look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for the ringtone type; each failure shows a long toast. Otherwise
	 * SetRingtoneService does the work and reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)
			);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type)
					);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					// Only the ringtone type requires a phone radio; notification and alarm sounds
					// go ahead on devices without one.
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG);
					toast.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG);
				toast.show();
			}
			return;
		}
		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, and each caller here
	 * passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		int typeNameResource;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameResource);
	}

	/**
	 * Returns "podcast_event": "Podcast" lower-cased plus the suffix.
	 */
	private static String getEventName() {
		final String suffix = "_event";
		return "Podcast".toLowerCase() + suffix;
	}

	/**
	 * Primes the playlist manager with a playlist built from the expander settings (id, manual
	 * expand, shuffle, repeat off, detail activity), then asks it to expand the four resource
	 * arrays into it and save the result to PLAYLIST_FILENAME. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast11950_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		// Same playlist id as the one onCreate uses for a playlist built from resources.
		expander.playlistId = "Podcast11950/podcast_playlist_9";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11950_Episode";
		// The template is handed over through the manager's static setLoadedPlaylist, not through
		// the intent.
		Podcast11950_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast11950_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11950_track_titles);
		intent.putExtra(
				"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11950_track_descriptions);
		intent.putExtra(
				"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11950_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise gives the existing one the new playlist and
	 * cache source, then restores the saved scroll position. With both playlist and service
	 * present it settles any pending auto-play.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, audioCacheService,
					R.layout.podcast_list_row_podcast11950));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceIsNowPlaying = playlist.isSamePlaylist(
						audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused()
						&& !serviceIsNowPlaying) {
					playTrack(autoPlayTrack);
				}
				// The launch track is consumed even when nothing was started, so later playlist
				// broadcasts do not start it.
				autoPlayTrack = -1;
			} else {
				if (!autoStart) {
					return;
				}
				boolean serviceIsNowPlaying = playlist.isSamePlaylist(
					audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !serviceIsNowPlaying) {
					playTrack(0);
				}
			}
			// Reached only with a service present; without one autoStart stays set for
			// onServiceConnected.
			autoStart = false;
		}
	}

	/**
	 * Starts from SEQUENTIAL; the playlist, then the service, are consulted only when that
	 * starting value is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the first-visible position saved by savePlaybackState in activity-private
	 * preferences, or to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int firstVisiblePosition = sp.getInt(STATE_FIRST_VISIBLE_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's state name and current index, with a synchronous commit. Nothing is saved before
	 * the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt(STATE_FIRST_VISIBLE_POSITION, firstVisiblePosition);
					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE, playlist.state.name());
						editor.putInt(STATE_NOW_PLAYING_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether or not it is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; earlier versions grant it at install, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type but
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists the request
	 * is kept in startProgressWhenActionReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also drops any deferred start, so a menu built later does not begin the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to save to
	 * PLAYLIST_FILENAME; the outcome comes back as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent saveIntent =
			new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.action.SAVE", null, this, Podcast11950_PlaylistManager.class);
		saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast11950_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Opens the episode screen for the tapped row after the ad step; negative indices are ignored.
	 * The playlist is shared through the manager's static slot, and CLEAR_TOP brings back an
	 * episode screen already in the task instead of stacking another.
	 */
	@Override
	public void onEpisodeClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		final Intent statusIntent =
			new Intent(this, Podcast11950_Episode.class);
		statusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		statusIntent.putExtra("TRACK_INDEX", trackIndex);
		Podcast11950_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showThen(this, new AdLoadCallback(this, statusIntent));
	}

	/**
	 * Builds a row's context menu; each entry uses the action as group and the row position as
	 * item id. Without the cache service only Share can appear. Remote items neither local nor
	 * cached get download, stream and transport entries driven by cache status; the rest get play,
	 * pause, stop, rewind and delete driven by the playlist's state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			boolean playingItem;
			if (item != null && item.isRemote() && !item.isLocalFile()
					&& !audioCacheService.isFileCached(item.uri)) {
				if (downloadAllowed) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing. Example: a STREAMING item still gets Download but not Download and
					// play.
					final boolean canDownload = status != CacheItem.CacheStatus.QUEUED
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(GROUP_DOWNLOAD_AND_PLAY,
								position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(GROUP_DOWNLOAD,
							position,
							0, R.string.audio_context_menu_download);
					}
				}
				final boolean downloading =
					audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (downloading) {
					menu.add(GROUP_CANCEL_DOWNLOAD,
						position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				final boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(GROUP_STREAM,
						position, 0, R.string.audio_context_menu_stream);
				}
				// The row is the playing item when the service holds this playlist and the row is
				// its current index.
				playingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
				if (playingItem && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE,
							position, 0, R.string.audio_context_menu_pause);
				}
				if (playingItem && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP,
							position, 0, R.string.audio_context_menu_stop);
					// Rewind appears when playback of this row has moved past 0, or for other rows
					// when the cache holds a resume position above 0.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND,
								position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
					menu.add(GROUP_REWIND,
							position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				playingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				// The state comes from the playlist object, which onServiceConnected and
				// updateServicePlaylist keep in step with the service.
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this row is current and already playing; pause while
				// playing or preparing; stop in any state but stopped.
				if (!playingItem || state != AudioService.PlaybackState.Playing) {
					menu.add(GROUP_PLAY,
							position, 0, R.string.audio_context_menu_play);
				}
				if (playingItem) {
					if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {
						menu.add(GROUP_PAUSE,
								position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(GROUP_STOP,
								position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND,
								position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
					menu.add(GROUP_REWIND,
							position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for items whose file is in the cache.
				if (item != null && audioCacheService.isFileCached(item.uri)) {
					menu.add(GROUP_DELETE,
							position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareAllowed) {
			menu.add(GROUP_SHARE, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11950_activity_title);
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
	 * Parent activity class names come from a resource array.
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
	 * Reachability is checked by the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a pending ringtone request moves on to the
	 * storage-permission step if the grant was given, and is dropped otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingGroupId != -1 && pendingItemId != -1) {
					requestStorageForRingtone(pendingGroupId, pendingItemId);
				}
			} else {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport bar. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist; pause and stop just forward the action to the service.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",
					PLAYER_TYPE_PODCAST);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, prev and next go to the service; otherwise
			// only the local selection moves and the rows are redrawn, with a toast when there is
			// no playlist.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
					audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			String messageText;
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				messageText = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				messageText = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step; with no
			// playlist the cycle starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
		// The menu item id carries the row position set in onCreateItemContextMenu; -1 goes to the
		// superclass.
		int position = contextItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(contextItem);
		}
		int groupId = contextItem.getGroupId();
		AudioItem item;
		switch (groupId) {
			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Ringtone actions first need the write-settings grant, then storage; each step
			// records the request as pending.
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(GROUP_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(GROUP_RINGTONE, position);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(GROUP_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(GROUP_ALARM, position);
					} else {
						requestWriteSettingsPermission(GROUP_ALARM, position);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String subject = describeTrack(shareItem);
							// Falls back to the app-name text when describeTrack returns an empty
							// string.
							String text = subject.length() == 0
								? getString(R.string.listening_to,
									ActivityUtils.getAppName(this, appLinkType))
								: subject;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Remote, non-live items only. A play PendingIntent with a fresh request code is
			// attached to the download request, directly when the cache service is bound,
			// otherwise as an extra of a DOWNLOAD intent with AUTOPLAY set.
			case GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					break;
				}
				item = playlist.getItem(position);
				if (item == null || !item.isRemote() || item.type.isLiveStream()) {
					break;
				}
				final int id = RequestCodes.next();
				PendingIntent playIntent = makePlayPendingIntent(this, playlist,
					position, item.title, id);
				// Null here means no PendingIntent could be created, reported as an audio-service
				// error.
				if (playIntent == null) {
					Toast toast = Toast.makeText(this,
						R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
					toast.show();
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.startDownloadWithOptions(item.uri, false, true,
							playIntent);
				} else {
					Intent downloadIntent = new Intent(
							"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);

					downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
							item.uri);
					downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY",
							true);
					downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT",
							playIntent);
					startService(downloadIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Same checks as download-and-play, but without a play intent and with AUTOPLAY false
			// on the intent path.
			case GROUP_DOWNLOAD: {
				if (playlist == null) {
					break;
				}
				item = playlist.getItem(position);
				if (item == null || !item.isRemote() || item.type.isLiveStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.startDownload(item.uri, false);
				} else {
					Intent intent = new Intent(
							"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);

					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
							item.uri);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY",
							false);
					startService(intent);
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent path.
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Stream and play both go through playTrack, which adds a cached resume position when
			// one exists.
			case GROUP_STREAM:
			case GROUP_PLAY:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current item in this playlist,
			// and mark the service active for this player type first.
			case GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Seeks the service to 0 when the row is playing, and in either case sets the cached
			// size for the row's uri to 0 when the cache service is bound; rows are redrawn only
			// if something changed.
			case GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean itemsChanged = false;
					boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
					if (playingItem) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(playlist.getUri(position), 0);
						}
						itemsChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setCacheSize(playlist.getUri(position), 0);
						itemsChanged = true;
					}
					if (itemsChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes straight to the cache service when bound, otherwise through a DELETE
			// intent; a DELETED broadcast then shows a toast if the uri is in the playlist.
			case GROUP_DELETE:
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCached(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(contextItem);
		}
		// Each handled group reports the selection as consumed, even when its checks made it do
		// nothing.
		return true;
	}

	/**
	 * Restores saved state, reads the launch auto-play track on a fresh start, then picks the
	 * playlist source. If the manager is idle, an expandable playlist is requested via
	 * loadPlaylist and a plain one is built from resources and shown at once; if it is busy, its
	 * broadcast brings the result and only the refresh flags and animation are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11950_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once from ActivityUtils.getThemeColor and later passed to
		// ActivityUtils.getAppName for share text.
		if (appLinkType == -1) {
			appLinkType = ActivityUtils.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo =
				savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html =
				savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingItem =
				(AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A saved pending item means a fetch was cut short, which counts as restoring track
			// info.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle =
				savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum =
				savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist =
				savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear =
				savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast =
				savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
				savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
				savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText =
				savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenActionReady =
				savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh =
				savedInstanceState.getBoolean(KEY_NEEDS_REFRESH);
			playlistExpandable =
				savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// Read only on a fresh launch, so recreation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStart = false;
		if (!Podcast11950_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Podcast11950_track_types, R.array.Podcast11950_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Passes the one-day maximum age normally, and 0 while track info is showing or
				// being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo
					? DEFAULT_PLAYLIST_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast11950/podcast_playlist_9";
				// fromResources fills the expander from the four parallel arrays of files, titles,
				// descriptions and types.
				Playlist.PlaylistExpander tracks = expander.fromResources(
					this,
					R.array.Podcast11950_track_files,
					R.array.Podcast11950_track_titles,
					R.array.Podcast11950_track_descriptions,
					R.array.Podcast11950_track_types
				);
				tracks.expandMode = Playlist.ExpandMode.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11950_Episode";
				playlist = tracks.build();
				setupAdapter();
			}
		} else {
			// On recreation the saved flags are kept; on a fresh start they are derived again from
			// the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Podcast11950_track_types, R.array.Podcast11950_track_files);
				needsRefresh = playlistExpandable;
			}
			// If the manager is expanding, the animation starts now or once the menu exists, and
			// stops on its broadcast.
			if (Podcast11950_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs. The info dialog's OK and cancel clear showingTrackInfo so it
	 * is not reopened after recreation; cancelling the progress dialog cancels the running task
	 * and removes the dialog, so the next showDialog builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cleanup runs only while a task is set.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Shows Share as an always-visible action or removes it, and keeps the refresh item only when
	 * needsRefresh, starting the animation now if a start was deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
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
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info task and drops the pending item and service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Options menu actions; anything not consumed here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			// Opens the episode screen for the service's current track in this playlist; the break
			// inside the check skips the toast, which shows when there is no such track.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (valid && trackIndex != -1) {
						Intent infoIntent =
							new Intent(this, Podcast11950_Episode.class);
						infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						infoIntent.putExtra("TRACK_INDEX", trackIndex);
						Podcast11950_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(infoIntent);
						consumed = true;
						break;
					}
				}
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				consumed = true;
				break;
			}
			case R.id.preferences: {
				Intent optionIntent = new Intent(this,
						PodcastPreferences.class);
				startActivity(optionIntent);
				consumed = true;
				break;
			}
			case R.id.refresh:
				// The scroll position is saved before expanding so setupAdapter can restore it
				// when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			// Share text prefers the service's now-playing text plus the current item's uri while
			// the service is active, then describeTrack for the playlist's current item, then the
			// app-name message when both give nothing.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				// Example: an active service with no usable now-playing text but a current item
				// gives just that item's uri.
				String shareText = text.length() == 0
					? getString(R.string.listening_to,
						ActivityUtils.getAppName(this, appLinkType))
					: text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Fills the track info dialog, where each of the artist, album, year, stream and description
	 * sections (heading, rule and text) shows only when its text is non-empty. For the progress
	 * dialog it starts the fetch that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled while the dialog is not meant to show or its view is missing.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleTextView =
				(TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				// A missing or empty title shows the track_has_no_title string.
				String titleText = trackInfoTitle;
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(titleText);
			}
			View artistHead =
				trackInfoView.findViewById(R.id.artist_heading);
			View artistHr =
				trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView =
				(TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHead != null) {
					artistHead.setVisibility(View.VISIBLE);
				}
				if (artistHr != null) {
					artistHr.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHead != null) {
					artistHead.setVisibility(View.GONE);
				}
				if (artistHr != null) {
					artistHr.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHead =
				trackInfoView.findViewById(R.id.album_heading);
			View albumHr =
				trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView =
				(TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHead != null) {
					albumHead.setVisibility(View.VISIBLE);
				}
				if (albumHr != null) {
					albumHr.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHead != null) {
					albumHead.setVisibility(View.GONE);
				}
				if (albumHr != null) {
					albumHr.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHead =
				trackInfoView.findViewById(R.id.year_heading);
			View yearHr =
				trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView =
				(TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHead != null) {
					yearHead.setVisibility(View.VISIBLE);
				}
				if (yearHr != null) {
					yearHr.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHead != null) {
					yearHead.setVisibility(View.GONE);
				}
				if (yearHr != null) {
					yearHr.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHead =
				trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastHr =
				trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView =
				(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHead != null) {
					shoutcastHead.setVisibility(View.VISIBLE);
				}
				if (shoutcastHr != null) {
					shoutcastHr.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHead != null) {
					shoutcastHead.setVisibility(View.GONE);
				}
				if (shoutcastHr != null) {
					shoutcastHr.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHead =
				trackInfoView.findViewById(R.id.description_heading);
			View descriptionHr =
				trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView =
				(TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHead != null) {
					descriptionHead.setVisibility(View.VISIBLE);
				}
				if (descriptionHr != null) {
					descriptionHr.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
						trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the dialog has laid out its
						// content.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHead != null) {
					descriptionHead.setVisibility(View.GONE);
				}
				if (descriptionHr != null) {
					descriptionHr.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Without a pending item the progress dialog is removed from a posted runnable instead
			// of here.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}
			// Live streams query stream info unless the uri is null or marked bad; such a uri
			// shows the dialog with empty info at once.
			if (item.type.isLiveStream()) {
				if (!isNewHtml(item.uri)) {
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoTask.Listener listener =
				new TrackInfoTask.Listener() {

					@Override
					public void onTrackInfo(ShoutcastInfo info) {
						// Remembers this url as bad when no stream info could be read, and
						// clears the mark otherwise.
						lastBad7Html = info != null ? null : item.uri;
						showTrackInfo(item, info != null ? info : ShoutcastInfo.empty());
					}
				};
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}
			// Other items read file metadata; their listener ignores the info and passes null, so
			// the dialog shows the title and description only.
			pendingItem = item;
			TrackInfoTask.Listener listener =
			new TrackInfoTask.Listener() {

				@Override
				public void onTrackInfo(ShoutcastInfo info) {
					showTrackInfo(item, null);
				}
			};
			// Assets are opened by path, prefixed with the playlist's folder when it has one:
			// folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder leaves
			// the uri as is.
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				trackInfoTask = task;
				try {
					String parentPath = item.uri;
					String dirName = playlist != null ? playlist.folder : null;
					if (dirName != null && !"".equals(dirName)) {
						parentPath = dirName + "/" + parentPath;
					}
					AssetFileDescriptor fd =
						getAssets().openFd(parentPath);
					task.execute(new AssetFileDescriptor[]{ fd });
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingItem = null;
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								trackInfoTitle = item.title;
								trackInfoShoutcast = "";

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
				return;
			}
			// Remaining items go to MetadataTask with their uri.
			MetadataTask task =
				new MetadataTask(listener);
			trackInfoTask = task;
			task.execute(new String[]{ item.uri });
		}
	}

	/**
	 * goto_current_track shows only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (valid && trackIndex != -1) {
					visible = true;
				}
			}
			gotoCurrent.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes here are the sound groups from requestStorageForRingtone; on a grant the
	 * pending row's sound is set. The pending request is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
			case GROUP_RINGTONE:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_NOTIFICATION:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ALARM:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
				break;
		}
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	/**
	 * On return to an expandable screen, the manager's status picks the follow-up: EXPANDED
	 * expands again, SAVED reloads with the one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status =
				Podcast11950_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the pending item only while a fetch runs, reads the dialog's live scroll offset while
	 * it shows, and saves the track info text, refresh flags and status text for onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
		outState.putBoolean(KEY_NEEDS_REFRESH, needsRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play-mode preference is reread here so changes made on the preferences screen apply
		// on return.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with the START action; serviceBinding keeps a second onStart from binding again
		// before the connection arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",
					PLAYER_TYPE_PODCAST);
			bindService(intent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// The first start both starts and binds the cache service; if it is still bound, the cache
		// files are just selected again.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent serviceIntent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
				null, getApplicationContext(),
				AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11950_cache.dat");
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registration and removal stay paired across start and stop cycles.
		if (cacheReceiver == null) {
			IntentFilter updateFilter =
				new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, updateFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter updateFilter =
				new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, updateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter updateFilter =
				new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, updateFilter);
			}
		}

		if (playlistReceiver == null) {
		    IntentFilter updateFilter =
		        new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    updateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.ERROR");
		    updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, updateFilter);
		    }
		}
	}

	/**
	 * Tears down in order: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds the audio service, detaches the adapter's cache
	 * source before unbinding the cache service, unregisters the receivers, drops cached views and
	 * stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast11950_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// Asks for a cache save while audioCacheService still holds the bound instance.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyColor) {
		// -1 is taken as no color and leaves the previous one.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Inflates the player layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	/**
	 * Handles playlist manager results. Loaded and expanded playlists replace the current one with
	 * repeat off and the current shuffle mode, then update the service, adapter and menu; a loaded
	 * one is also saved, and an expanded one stops the refresh animation. Not loaded triggers an
	 * expansion, and an expanding error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or the same one, false without a service.
				boolean serviceUsesPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceUsesPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast11950_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist carries the service's current track over before the
					// adapter and menu are refreshed.
					updateServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceUsesPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast11950_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					setupAdapter();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11950.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status string must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps rows in step with cache events: status changes redraw rows, a LOADED broadcast for
	 * either cache file reruns the sync and redraws, deleting a listed uri shows a toast, and
	 * errors with a message show it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(fromUri);
						if (index != -1) {
							Toast toast = Toast.makeText(Podcast11950.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(
					"com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (fileName != null && (
					fileName.equals("audio_cache.dat")
					|| fileName.equals("Podcast11950_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast toast = Toast.makeText(Podcast11950.this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts, but only while the service holds this playlist. State changes
	 * redraw rows, position changes move the seek bar and time label, and errors go to the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/** Összehangolja a gyorsítótár állapotát a lejátszási lista elemeivel. */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		/**
		 * Runs on a background thread and reads the activity's fields directly. For each playlist
		 * item with a cache entry it reconciles the autoSave flag and DOWNLOADED status with
		 * whether the file still exists on writable storage; with a service it also resumes queued
		 * downloads and aligns playing statuses with the service. It returns whether anything
		 * changed, which decides the redraw in onPostExecute.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// Copies the field into a local, so the loop keeps one reference even if onStop nulls
			// the field meanwhile.
			AudioCacheService audioCacheService = Podcast11950.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// A file counts as present only when storage is writable and the file exists.
				boolean writable = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadQueueEnabled();
				if (audioService != null) {
					// When the service plays another playlist, serviceItem is AudioItem.empty(),
					// so no row matches as playing.
					boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem serviceItem = serviceHasPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled on each step so onStop can end it early.
					for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean serviceIsPlayingItem = item.isSameAs(serviceItem);

						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// An autoSave entry whose file is gone loses autoSave; a DOWNLOADED
							// entry without autoSave regains it if the file is present, or drops
							// to NONE if not.
							if (cacheItem.autoSave) {
								if (!(writable && isCacheFilePresent(audioCacheService, cacheItem.fileName))) {
									// Elveszett a cache fájl
									audioCacheService.setAutoSave(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (writable && isCacheFilePresent(audioCacheService, cacheItem.fileName)) {
									// visszakerült a cache fájl
									audioCacheService.setAutoSave(uri, true);
								} else {
									audioCacheService.setStatus(uri,
										CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							// Queued remote non-live items resume downloading when the download
							// queue is enabled; PLAYING or STREAMING entries that are not the
							// service's current item in this playlist become STOPPED.
							CacheItem.CacheStatus status = cacheItem.status;
							if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									// A sorban álló letöltés folytatása.
									audioCacheService.startDownload(item.uri, false);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING)
									&& (!serviceHasPlaylist || !serviceIsPlayingItem)) {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						// The service's current item takes its status from the service: playing
						// while streaming gives STREAMING, playing otherwise PLAYING, paused
						// PAUSED; any other state leaves the entry unchanged.
						if (serviceHasPlaylist && serviceIsPlayingItem) {
							CacheItem.CacheStatus playingStatus;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									playingStatus = CacheItem.CacheStatus.STREAMING;
								} else {
									playingStatus = CacheItem.CacheStatus.PLAYING;
								}
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								playingStatus = CacheItem.CacheStatus.PAUSED;
							}
							audioCacheService.setStatus(uri, playingStatus);
							changed = true;
						}
					}
				} else {
					// Without a service only the file-presence checks run.
					for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem =
								audioCacheService.getCacheItem(uri);
							if (cacheItem.autoSave) {
								if (writable && isCacheFilePresent(audioCacheService, cacheItem.fileName)) {
									continue;
								}
								// Elveszett a cache fájl
								audioCacheService.setAutoSave(uri, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (writable && isCacheFilePresent(audioCacheService, cacheItem.fileName)) {
									// visszakerült a cache fájl
									audioCacheService.setAutoSave(uri, true);
								} else {
									audioCacheService.setStatus(uri,
										CacheItem.CacheStatus.NONE);
								}
							}
							// Reached for each cached item whose autoSave flag or DOWNLOADED
							// status needed a change.
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
