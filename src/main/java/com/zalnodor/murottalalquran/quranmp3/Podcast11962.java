/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads and playlist refreshes
 * through three services: AudioService (bound, plays tracks), AudioCacheService (started and
 * bound, downloads and tracks cache status) and Podcast11962_PlaylistManager (started with LOAD,
 * EXPAND and SAVE intents, answers by local broadcast). onStart binds the two services and
 * registers four broadcast receivers, and onStop saves the playlist, cancels the cache sync,
 * unbinds and unregisters, so every start is paired with one teardown. The `playlist` field is
 * either built from resource arrays in onCreate or replaced when the manager broadcasts a loaded
 * or expanded playlist, after which the service's current track is carried over and the adapter
 * refreshed. Per-track context menus encode the action as the item's group id and the track index
 * as its item id, and onContextItemSelected dispatches on them to play, download, share, show
 * track info or set a ringtone through a two-step permission flow.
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

public class Podcast11962 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * These four resource ids are used together both in onCreate, to build the fixed playlist with
	 * PlaylistExpander.fromResources, and in expandPlaylist, where they are sent to the playlist
	 * manager; changing one place without the other gives the two paths different track data.
	 */
	private final static int PLAYLIST_FILES_ARRAY_ID = R.array.Podcast11962_track_files;
	private final static int PLAYLIST_TITLES_ARRAY_ID = R.array.Podcast11962_track_titles;
	private final static int PLAYLIST_DESCRIPTIONS_ARRAY_ID = R.array.Podcast11962_track_descriptions;
	private final static int PLAYLIST_TRACK_TYPES_ARRAY_ID = R.array.Podcast11962_track_types;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; sent as the maximum playlist age with the LOAD
	 * request from onCreate and onRestart, except that onCreate sends 0 when a track info dialog
	 * is being restored.
	 */
	private final static long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Request code for the system write-settings screen; it comes back through onActivityResult,
	 * while the storage permission codes 1 to 3 below come back through
	 * onRequestPermissionsResult, so the values must not collide.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static, so it applies to every instance of the activity; onCreateItemContextMenu reads it
	 * before adding the download and download-and-play items.
	 */
	private static boolean cacheMenuEnabled = true;	// Offer the download items in the context menu

	private static ParentChecker parentHelper = new ParentChecker();

	private String statusText;

	private int toolbarColor;

	private final static String OUT_STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private final static String OUT_STATE_NEED_REFRESH = "NeedRefreshAction";
	private final static String OUT_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Holds pendingTrack, the item whose info lookup was running; when onCreate finds it again,
	 * the activity treats track info as still pending.
	 */
	private final static String OUT_STATE_TRACK_INFO_DIALOG_SHOWN = "GettingTrackInfo";
	/**
	 * Holds lastBadHtml across recreation, so a stream whose info lookup already returned nothing
	 * is not queried again after a rotation.
	 */
	private final static String OUT_STATE_TRACK_INFO_RESULT_HTML = "LastBad7Html";
	private final static String OUT_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String OUT_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private final static String OUT_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String OUT_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String OUT_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String OUT_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String OUT_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String OUT_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private final static String OUT_STATE_STATUS_TEXT = "StatusText";
	/**
	 * Each of these three codes serves both as the `type` argument of
	 * setRingtoneWithStoragePermission and as the request code handed to requestPermissions, and
	 * onRequestPermissionsResult maps it back to the matching RingtoneManager type.
	 */
	private final static int AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private final static int AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private final static int AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM = 3;
	/**
	 * Request code and track index waiting on a permission dialog or the settings screen; -1 in
	 * both means nothing is pending, and the permission flows reset them to -1 on denial, cancel
	 * or completion.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Preference key under which saveScrollPosition stores the first fully visible row and
	 * restoreScrollPosition reads it back.
	 */
	private final static String KEY_LIST_INDEX = "listIndex";

	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistSource listSource;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	private AudioCacheService cacheService;
	/**
	 * Set as soon as bindService is called and cleared in onStop, so a second onStart before
	 * onServiceConnected does not bind the cache service twice.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private Podcast11962.CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private int pendingSeekPosition = -536870913;
	private int trackPosition = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped by each run of blinkTask to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; the track info
	 * callbacks use it to change dialogs from wherever the tasks report.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; read from the scroll view in
	 * onSaveInstanceState, restored in onCreate and reapplied in onPrepareDialog, and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	int themeColor = -1;

	/**
	 * Text shown by dialog 2; filled by the track info callbacks or showTrackInfo and saved in the
	 * instance state, so the dialog can be rebuilt unchanged after recreation.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * Item whose info dialog 3 is loading; set before showDialog(3) and cleared when a lookup
	 * finishes, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info lookup returned null; isNewHtml compares against it.
	 * Declared volatile so a value written on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports the track types allow expansion; it selects
	 * load-and-expand over the fixed build in onCreate and enables saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0 once both the playlist and the audio service are
	 * available; cleared by whichever of onServiceConnected or refreshAdapter acts on it.
	 */
	private boolean startPlayOnLoad;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * True only while the refresh animation is owed but the menu item did not yet exist;
	 * onCreateOptionsMenu starts the animation when it sees it.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
	 * priority over startPlayOnLoad and is consumed once.
	 */
	private int autoPlayTrack = -1;

	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	// Bound to the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; its serviceReference supplies the
			// service instance, and the null check below covers the case where it yields nothing.
			ServiceBinder srv = (ServiceBinder) binder;
			audioService = (AudioService) srv.serviceReference.get();
			audioServiceBound = true;

			// Nothing is synchronised until both the local playlist and the service exist; if the
			// playlist arrives later, the manager broadcast path calls transferPlaybackState
			// instead.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// Three cases: the service has no tracks, so it takes this playlist; it already
				// plays this playlist, so the activity adopts the service's instance and keeps its
				// current index and state; or it plays another playlist, which is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Adopting the service's object means later index moves on either side are
					// seen by both, and the adapter is pointed at the same instance.
					playlist = currentPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					// Let the adapter know about the currently loaded playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// Started here as well as from the cache connection, because the sync reads the
				// audio service and whichever connection arrives second finds both services set.
				startCacheSync();

				// autoPlayTrack wins over startPlayOnLoad, and both are cleared so refreshAdapter
				// does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayOnLoad = false;
				} else if (startPlayOnLoad) {
					playTrackAt(0);
					startPlayOnLoad = false;
				}
			}

			// Rebuilds the options menu so goto_current_track can appear now that the service's
			// playlist can be compared with this one.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			audioServiceBound = false;
		}
	};

	// Bound to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder srv = (ServiceBinder) binder;
			cacheService = (AudioCacheService) srv.serviceReference.get();
			cacheBound = true;

			// The same two calls are repeated in onStart when the service is already bound, and
			// the LOADED broadcast handler reacts only to these two file names, so the names must
			// stay in step across all three places.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast11962_cache.dat");

			// Marks the service active again only when it is already playing this screen's
			// playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter reads per-track cache status from the service, so it gets the source
				// as soon as the binding exists.
				adapter.setCacheSource(cacheService);
			}

			// Each call starts a new CacheSyncTask and overwrites cacheSyncTask, so onStop cancels
			// only the most recent one.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			listSource = null;

			// Detaching the cache source stops the adapter from reading a service that has gone
			// away.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((PlaylistSource) null);
			}
		}
	};

	/**
	 * Each run flips the label's visibility; when currentTimeView has not been looked up yet the
	 * run does nothing and blinkState keeps its value.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, then schedules itself again
	 * 1000 ms later only while the service reports playing, so after a pause or stop it stays
	 * quiet until posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int time = audioService.getPosition();
					// A position of -1 shows "0:00" instead of formatting the -1.
					if (time != -1) {
						progressBar.setProgress(time);
						showCurrentTime(TimeFormatter.formatTime(time));
					} else {
						progressBar.setProgress(time);
						showCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Build a pending intent to play
	 *
	 * @param context
	 * @param playlist
	 * @param index
	 * @param uniqueRequestId
	 * @return the pending intent
	 */
	static PendingIntent buildPlayPendingIntent(
			Context context, Playlist playlist, int index, String trackTitle, int uniqueRequestId) {
		// Android treats PendingIntents that differ only in extras as equal, so callers pass a
		// unique request code to keep each track's play intent from replacing another's.
		return PendingIntent.getService(context, uniqueRequestId,
				buildPlayIntent(context, playlist, index, trackTitle), 0);
	}

	/**
	 * The PLAY intent carries the track index, a player type, the playlist id when there is a
	 * playlist, the manager's action prefix, the title when non-empty, and a nested PendingIntent
	 * that asks the playlist manager to load Podcast11962_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String trackTitle) {
		Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11962_PlaylistManager.getActionPrefix());

		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle);
		}

		Intent intent = Podcast11962_PlaylistManager.createLoadIntent(context, "Podcast11962_playlist.json");
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), intent, 0));

		return playIntent;
	}

	/**
	 * Build a string of a text representation of the audio item
	 *
	 * @param item the AudioItem
	 * @return string of text representation
	 */
	private String buildShareText(AudioItem item) {
		// Builds "title (album, artist, date) uri" and drops missing parts: with only an artist
		// and a date it gives "title (artist, date) uri", with only a date "title (date) uri".
		// Without a title the text is only the uri, and a null item leaves it empty before
		// wrapping.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							// The stored date string is parsed by DateParser and shown as a date
							// with an abbreviated month, in the device locale, through DateUtils.
							Date dt = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(
									this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								Date dt = DateParser.parse(year);
								title += ", " + DateUtils.formatDateTime(
										this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						} else {
							if (hasYear) {
								Date dt = DateParser.parse(year);
								title += DateUtils.formatDateTime(
										this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					}
					title += ")";
				}
				if (title.length() > 0) {
					text = title + " ";
				}
				text += item.uri;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Whatever was built, including an empty string, is inserted into the listening_to
		// template, so the returned text carries at least the template's own words.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * This is used for callbacks when an async permission request is processed by OS
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the type constant passed to requestPermissions, and on a grant the
		// saved pendingPermissionItem names the track; an empty grantResults array means the
		// request was cancelled.
		switch (requestCode) {
			case AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, granted, denied or for an unrelated code, so a stale index
		// cannot be reused by a later request.
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Called when the system settings screen for the write settings permission returns
	 *
	 * @param requestCode the code we passed with the intent
	 * @param resultCode  the result code
	 * @param intent      the intent with the result in it
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				// The decision rests on canWriteSettings() rather than resultCode; on a grant the
				// flow continues to the storage permission step with the saved type and track.
				if (canWriteSettings()) {
					// Permission is granted
					if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
						setRingtoneWithStoragePermission(pendingPermissionRequest, pendingPermissionItem);
					}
				} else {
					// User has denied the permission, so do not continue
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11962_activity_title);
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
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * This is the event handler that tests for taps and button clicks
	 *
	 * @param view The button tapped
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Every button needs the bound service; before onServiceConnected, play, pause and
				// stop do nothing.
				if (audioService != null) {
					// Play hands this playlist to the service, replacing any other playlist it
					// held, then starts the current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra(
							"com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it plays this playlist; otherwise
				// only the local cursor moves and the list is redrawn, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(
							audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					// The service is not playing this playlist, so just manipulate the playlist
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					// The service is not playing this playlist, so just manipulate the playlist
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				Playlist.ShuffleMode mode = getPlaybackOrder();
				String status;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					status = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					status = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through the 3 repeat modes: OFF, ONE_TRACK, and ALL_TRACKS
				String status;
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the mode
				// counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;
						status = getString(R.string.repeating_current_song);
						setRepeatMode(mode, status);
						break;
					}
					case ONE_TRACK: {
						mode = Playlist.RepeatMode.ALL_TRACKS;
						status = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, status);
						return;
					}
					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;
						status = getString(R.string.repeat_is_off);
						setRepeatMode(mode, status);
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * This is the context menu item selection handler
	 *
	 * @param item the menu item
	 * @return true if handled; false if not
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the track index as their item id and the action as their group id,
		// matching the menu.add calls in onCreateItemContextMenu; an item id of -1 is not a track
		// item and goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: { // Set ringtone
				// Setting a sound takes two steps: write-settings access first (asked through the
				// system screen when missing), then the storage permission in
				// setRingtoneWithStoragePermission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithStoragePermission(AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, trackIndex);
					}
				}
				break;
			}
			case 2: { // Set notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithStoragePermission(AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex);
					}
				}
				break;
			}
			case 3: { // Set alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithStoragePermission(AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, trackIndex);
					}
				}
				break;
			}
			case 4: {
				// Share
				if (shareEnabled) {
					Intent shareIntent = null;
					int resourceId = 0;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(trackIndex);
						if (ai != null) {
							String text = buildShareText(ai);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							resourceId = R.string.error_could_not_get_selected_item;
						}
					} else {
						resourceId = R.string.error_no_playlist;
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					} else {
						Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 6: { // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Only records the item and shows the progress dialog; the lookup itself
						// starts in onPrepareDialog for dialog 3.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						// Only remote tracks that are not live streams can be downloaded; other
						// items are ignored silently.
						if (ai.isRemote() && !ai.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							// A fresh request code per request keeps each track's play
							// PendingIntent distinct.
							PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);
							if (playIntent != null) {
								// With the cache service bound the download is started directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY set and the play
								// PendingIntent attached starts the service.
								if (cacheService != null) {
									cacheService.startDownloadWithOptions(ai.uri, false, true, playIntent);
								} else {
									Intent intent = new Intent(
											"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", ai.uri);
									intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
									intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								buildEventName();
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
			case 12: { // Download
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						if (ai.isRemote() && !ai.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(ai.uri, false);
							} else {
								Intent intent = new Intent(
										"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", ai.uri);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13: { // Cancel download
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback when it is not bound.
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}
			case 14: // Stream
			case 15: { // Play
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: { // Pause
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track; other rows do nothing.
				if (audioService != null && playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(currentPlaylist)) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			}
			case 17: { // Stop
				if (audioService != null && playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(currentPlaylist)) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			}
			case 18: { // Rewind
				if (audioService != null && playlist != null) {
					boolean updated = false;
					Playlist currentPlaylist = audioService.getPlaylist();
					// For the current track the service seeks to 0 and the cache entry's size is
					// set to 0; for any other track only the cache entry is reset, and only when
					// the cache service is bound.
					if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
						updated = true;
					}

					// The list is redrawn only when something was reset, so the rewind item
					// disappears from rows that no longer qualify.
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: { // Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deletion goes through a DELETE intent when the cache service is not
						// bound, otherwise through deleteCached.
						if (cacheService == null) {
							Intent deleteIntent = new Intent(
									"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Every listed group reports handled even when a flag or missing service meant nothing was
		// done.
		return true;
	}

	/**
	 * Set up the list, the playlist and the ads.
	 *
	 * @param bundle Use saved instance, if there is one
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11962_activity_title);

		// Requires the layout set by setContentView to contain R.id.recycler; the receivers and
		// refreshAdapter later read this field without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Computed once; themeColor is -1 only before this first lookup.
		if (themeColor == -1) {
			themeColor = ActivityUtils.getThemeColor(this);
		}

		boolean trackInfoPending;
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean(OUT_STATE_SHOWING_TRACK_INFO);
			// trackInfoPending starts from whether dialog 2 was showing and becomes true as well
			// when a lookup for dialog 3 was still running.
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString(OUT_STATE_TRACK_INFO_RESULT_HTML);
			pendingTrack = bundle.getParcelable(OUT_STATE_TRACK_INFO_DIALOG_SHOWN);
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString(OUT_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(OUT_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(OUT_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(OUT_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(OUT_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(OUT_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(OUT_STATE_TRACK_INFO_SCROLL_Y, 0);

			// Restores the last status message, such as a playback error, into the title line.
			statusText = bundle.getString(OUT_STATE_STATUS_TEXT);
			if (statusText != null) {
				showTrackTitle(statusText);
			}

			refreshInProgress = bundle.getBoolean(OUT_STATE_START_PROGRESS);
			needRefresh = bundle.getBoolean(OUT_STATE_NEED_REFRESH);
			playlistExpandable = bundle.getBoolean(OUT_STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on first creation, so a rotation does not replay the
		// auto-play request.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// startPlayOnLoad is reset on every creation here.
		startPlayOnLoad = false;
		// If the manager is not already loading, an expandable playlist is requested from it
		// asynchronously, while a fixed playlist is built from resources at once; if it is
		// loading, the result arrives later as a broadcast.
		if (!Podcast11962_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_ARRAY_ID, PLAYLIST_FILES_ARRAY_ID);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMillis = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
				if (showingTrackInfo || trackInfoPending) {
					// A max age of 0 is sent instead of a day while track info is being restored.
					maxAgeMillis = 0L;
				}
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id, expand mode, repeat mode and detail class as expandPlaylist uses, so
				// both paths describe the same playlist.
				expander.playlistId = "Podcast11962/podcast_playlist_20";
				expander = expander.fromResources(
						this,
						Podcast11962.PLAYLIST_FILES_ARRAY_ID,
						Podcast11962.PLAYLIST_TITLES_ARRAY_ID,
						Podcast11962.PLAYLIST_DESCRIPTIONS_ARRAY_ID,
						Podcast11962.PLAYLIST_TRACK_TYPES_ARRAY_ID);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11962_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// After recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_ARRAY_ID, PLAYLIST_FILES_ARRAY_ID);
				needRefresh = playlistExpandable;
			}

			// If an expansion is still running, the refresh animation is restarted, or marked as
			// owed until the menu exists.
			if (Podcast11962_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the advertisements
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		// Keep track of the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation of the default display at creation time.
			displayRotation = display.getRotation();
		}
	}

	/*
	* Create a dialog box when it it needed for the first time
	*/
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Managed dialogs are created once per id and cached by the activity; onPrepareDialog runs
		// before each showing, so content is filled there rather than here.
		switch (id) {
			case 2: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog by button or by cancel clears
								// showingTrackInfo, so it is not restored after the next rotation.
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

			case 3: {
				// Progress dialog shown while the track info is loaded
				ProgressDialog prgDialog = new ProgressDialog(this);
				dialog = prgDialog;
				prgDialog.setMessage(getString(R.string.getting_track_info));
				prgDialog.setIndeterminate(true);
				prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup, forgets the
						// track and removes the dialog, so the next showDialog(3) builds it
						// afresh.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Called to create and inflate the options menu
	 *
	 * @param menu Added items for the menu
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon when shareMenuVisible holds, and
		// removed from the menu otherwise.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when the refresh item stays in the menu; an animation
		// requested before the menu existed starts here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Load the advertisements once the activity is ready
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the advertisements
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	/**
	 * Clean up the threads, etc.
	 */
	@Override
	public void onDestroy() {
		// Cancelling the lookup and dropping the references keeps a late callback from touching a
		// destroyed activity's dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * This is the options menu event handler
	 *
	 * @param item MenuItem that was selected
	 * @return true if it was handled, or false if the super needs to handle it
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A handled case stops here; an intent prepared by an unhandled case is started; anything
		// else goes to the superclass.
		boolean handled = false;
		Intent intent = null;

		int menuItemId = item.getItemId();

		switch (menuItemId) {
			case R.id.refresh: {
				// The scroll position is saved before expanding so refreshAdapter can restore it
				// when the expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				handled = true;

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.share: {
				String text = "";
				// While the service is active, the text is its now-playing text (skipped when it
				// equals the no_track placeholder) followed by the current item's uri; otherwise
				// it comes from buildShareText for the local current item.
				if (audioService != null && audioService.isActive()) {
					String albumTitle = audioService.getNowPlayingText();
					if (albumTitle != null) {
						if (albumTitle.length() > 0 && !albumTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, albumTitle);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						String url = audioItem.uri;
						if (text.length() > 0) {
							text += " ";
						}
						text += url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildShareText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				int currentIndex;
				if (playlist != null && audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean isPlaylistPlaying = playlist.isSamePlaylist(currentPlaylist);
					currentIndex = playlist.getCurrentIndex();
					// The break inside this check leaves handled false, so the episode screen is
					// started below; every other path shows the no_current_track toast.
					if (isPlaylistPlaying && currentIndex != -1) {
						intent = new Intent(this, Podcast11962_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						// The playlist is handed to the manager before the episode screen opens.
						Podcast11962_PlaylistManager.setCurrentPlaylist(playlist);
						break;
					}
				}
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					// The menu choices set the repeat mode without a toast, because the text
					// argument is null.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			default: {
				break;
			}
		}
		if (!handled) {
			if (intent != null) {
				startActivity(intent);
				handled = true;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	/**
	 * This is the Activity parent onPause event handler
	 */
	@Override
	public void onPause() {

		super.onPause();

		// Saving here means the stored scroll position and player state are written whenever the
		// activity leaves the foreground.
		saveScrollPosition();

		// Set back to true only by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		retainingInstance = false;
	}

	/**
	 * Prepare a dialog to be shown
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case 2: {
				// Setup the dialog again in case it has changed (after a rotation event)
				if (showingTrackInfo && trackInfoView != null) {
					String text;
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						text = trackInfoTitle;
						// A track without a title shows the track_has_no_title string instead of a
						// blank heading.
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						titleView.setText(text);
					}

					text = trackInfoArtist;
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (text != null && text.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(text);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					text = trackInfoAlbum;
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (text != null && text.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(text);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					text = trackInfoYear;
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (text != null && text.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(text);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					text = trackInfoShoutcast;
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (text != null && text.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(text);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					text = trackInfoDescription;
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (text != null && text.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(text);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll lets it run after the new description has
								// been laid out, so the saved offset is applied to the final
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// Dialog 3 starts the lookup when it is shown; with no pending track it just
				// removes itself through the handler.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// Live streams are queried only if their uri differs from lastBadHtml; a
						// stream that already failed gets empty info at once.
						if (isNewHtml(track.uri)) {
							pendingTrack = track;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(ShoutcastInfo info) {
									if (info == null) {
										// Don't ask this address again
										lastBadHtml = track.uri;
										info = ShoutcastInfo.empty();
									}
									showTrackInfo(track, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{track.uri});
						} else {
							showTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						pendingTrack = track;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final String title, final String album,
									final String artist, final String year) {
								// The metadata callback clears the task and pending track, then
								// swaps the progress dialog for dialog 2 on the main thread,
								// falling back to the playlist title when the tags have none.
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (track.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try {
								String filePath = track.uri;
								String baseFolder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder: a folder
								// "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
								// folder leaves the uri unchanged.
								if (baseFolder != null && !"".equals(baseFolder)) {
									filePath = baseFolder + "/" + filePath;
								}

								task.execute(getAssets().openFd(filePath));
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Show what is known about the track without its tags
											showTrackInfo(track, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							// Remote and non-asset files are read by MetadataTask from their uri.
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{track.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Prepare the options menu to be shown
	 *
	 * @param menu
	 * @return true to display the menu; false to not display it
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isPlaylistPlaying = false;
			int currentIndex = -1;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				isPlaylistPlaying = playlist.isSamePlaylist(currentPlaylist);
				currentIndex = playlist.getCurrentIndex();
			}
			// goto_current_track is visible only when the service plays this playlist and it has a
			// current index.
			item.setVisible(isPlaylistPlaying && currentIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reload or expand the playlist when the activity comes back
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: EXPANDED status starts a new expansion, SAVED
		// reloads a file up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Podcast11962_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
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
	 * Remember that the instance is being retained across a configuration change
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Store any data necessary to restore that will not be restored from preferences or intent.
	 *
	 * @param outState Bundle that is saved
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			// pendingTrack is written only when a lookup is running; onCreate treats its presence
			// as a pending track info dialog.
			outState.putParcelable(OUT_STATE_TRACK_INFO_DIALOG_SHOWN, pendingTrack);
		}

		outState.putString(OUT_STATE_TRACK_INFO_RESULT_HTML, lastBadHtml);
		outState.putBoolean(OUT_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is taken from the live view only while dialog 2 is showing; otherwise
		// the last saved value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(OUT_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(OUT_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(OUT_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(OUT_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(OUT_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(OUT_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(OUT_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(OUT_STATE_START_PROGRESS, refreshInProgress);
		outState.putBoolean(OUT_STATE_NEED_REFRESH, needRefresh);
		outState.putBoolean(OUT_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(OUT_STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Perform actions and settings to get the activity started
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Refreshed from preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;

			Intent audioServiceStartIntent = new Intent(
					"com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);

			// Pass additional information in the extras
			audioServiceStartIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

			bindService(audioServiceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheServiceStartIntent = new Intent(
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it means it is not destroyed when
			// onStop unbinds, so downloads can continue off screen.
			startService(cacheServiceStartIntent);
			bindService(cacheServiceStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When the binding survived, only the cache files are selected again.
			if (cacheBound && cacheService != null) {
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast11962_cache.dat");
			}
		}

		// Register to get broadcasts from the cache service to show which are cached
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Set up the receiver for stuff coming from the audio player service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * This is the Activity parent onStop event handler
	 */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Podcast11962_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling the sync before unbinding lets the task stop between tracks instead of
		// walking the whole playlist after the activity stopped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter is detached from the cache service before it is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((PlaylistSource) null);
		}

		// requestSave is called while cacheService is still set, before the binding is dropped.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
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

		// Clear visual stuff
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * When the toolbar color is ready, remember it.
	 *
	 * @param colorToolbar        the toolbar's new color
	 * @param colorStatusDrawable the adjusted color for drawables in the status bar
	 */
	@Override
	protected void onToolbarSwatchReady(int colorToolbar, int colorStatusDrawable) {
		// A color of -1 leaves the stored toolbar color unchanged.
		if (colorToolbar != -1) {
			toolbarColor = colorToolbar;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The mode is applied to the service, to the local playlist and to shared preferences under
	 * "REPEAT_MODE", using the enum name, so it can be read back with valueOf.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			// One Toast is reused, so repeated presses replace its text instead of stacking
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Whether the service may take the new playlist is decided before the field is
			// replaced: it may if it has no playlist or holds the same one as the old field.
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean isServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatModeCurrent = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleModeCurrent = getPlaybackOrder();
				Playlist newPlaylist = Podcast11962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded playlist gets repeat OFF and the screen's playback order, then the
					// service's current track and state are carried over before the list is
					// redrawn and saved.
					playlist.repeatMode = repeatModeCurrent;
					playlist.shuffleMode = shuffleModeCurrent;
					transferPlaybackState(playlist);
					refreshAdapter();
					savePlaylist();
					if (isServicePlaylist) {
						// isServicePlaylist is true only when audioService was non-null, so this
						// call cannot dereference null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt from the resources by
				// expansion.
				expandPlaylist();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, but without saving here, because expandPlaylist asked
				// the manager to save after expanding.
				boolean isServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatModeCurrent = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleModeCurrent = getPlaybackOrder();
				Playlist newPlaylist = Podcast11962_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatModeCurrent;
					playlist.shuffleMode = shuffleModeCurrent;
					transferPlaybackState(playlist);
					refreshAdapter();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops whether or not a playlist was delivered.
				stopRefreshAnimation();
			} else if (!"com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String extra_status = intent.getStringExtra(
						"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (extra_status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status name
					// that is not an enum constant; only ERROR_EXPANDING is acted on, by stopping
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(extra_status);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Status changes only trigger a redraw, because the adapter reads each row's status
			// from the cache service.
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Probably a simple status change for a particular track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(filename);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				// The deleted-file toast appears only when the uri belongs to this playlist.
				if (filename != null && filename.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(filename) != -1) {
							Toast.makeText(Podcast11962.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null) {
					// Only loads of the two files this screen selects trigger a new sync and a
					// redraw.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast11962_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				// Error toasts are shown only for a non-empty message.
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast11962.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Player broadcasts are ignored unless the service plays this playlist, so another
			// screen's playback never moves this screen's seek bar or status line.
			if (!isCurrentPlaylistPlaying()) {
				// Ignore the message if there's no player or if it's not this playlist
				return;
			}

			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				// A state change only redraws the list, because rows read play state from the
				// playlist and the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// A missing seek position counts as 0.
					int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					showCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if (!"com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				String extra_status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (extra_status != null) {
					// Player errors replace the title line and are kept in statusText, so they
					// survive recreation.
					showTrackTitle(extra_status);
				}
			}
		}
	}

	private void showTrackTitle(String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState can still
		// save it.
		statusText = text;
		// Looked up lazily because onStop and playTrackAt set trackTitleView to null.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startCacheSync() {
		// A new task is needed for each sync, because an AsyncTask instance can execute only once.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private boolean isFileCached(AudioCacheService cacheService, String fileName) {
		// A cache entry counts as on disk only when a non-empty name resolves, through the cache
		// service, to a path that exists.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Carry the current track and player state of the service's playlist over to the new one
	private void transferPlaybackState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.getDefaults();
				// The comparison uses the playlist field, which the receivers have already set to
				// newPlaylist; when it equals the service's playlist, only the playback state is
				// copied.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A service playing an unrelated playlist is left alone, and so is
					// newPlaylist.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if its item matches the
					// service's current item; otherwise the item is found in the new playlist by
					// identity and then by uri, and -1 results when it cannot be found.
					if (trackIndex == -1 || !AudioItem.areSame(
							currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								// Look the track up by its URI instead
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one past the end of the new playlist, leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}

			// Reached when the service had no playlist or was playing this one, so the service
			// always ends up holding the new instance in those cases.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The index is set before the adapter lookup so the list and the service agree on the
			// current track.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = null;
		if (adapter != null) {
			// The item comes from the adapter; without an adapter or a bound service the method
			// only moves the index.
			ai = adapter.getItem(trackIndex);
		}

		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// A non-negative value from getCacheIndex is sent as SEEK_TO, so playback resumes
				// at the stored offset; a negative value starts from the beginning.
				int seekValue = cacheService.getCacheIndex(ai.uri);
				if (seekValue >= 0) {
					playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekValue);
				}
			}
			startService(playIntent);
			// Cleared so the next status message looks up the title view again.
			trackTitleView = null;

			// If the service was not yet bound, the play intent itself is used to bind, and
			// onServiceConnected then syncs the playlist.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRingtoneFromItem(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid, item not a
		// live stream, telephony present (ringtone type only); each failure shows its own toast
		// and stops.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream cannot be set
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Without telephony a ringtone can't be set
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type, and reports back with RINGTONE_SET or ERROR
					// broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String typeName = getRingtoneTypeName(type);
		String message = getString(R.string.unable_to_set_no_external_storage, typeName);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int type) {
		int typeNameResourceId = R.string.ringtone;
		// Only the three RingtoneManager types used by the permission flows are accepted; any
		// other value throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				typeNameResourceId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeNameResourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				typeNameResourceId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(typeNameResourceId);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported phone type of
		// PHONE_TYPE_NONE blocks setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Write-settings access needs a runtime check only from Android M (API 23); earlier
		// versions are treated as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void startRefreshAnimation() {
		// With the menu item present the action view is expanded and refreshInProgress becomes
		// false; without it the flag is set so onCreateOptionsMenu starts the animation later.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Start it once the menu item exists
			pending = true;
		}
		refreshInProgress = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Collapsing is skipped when there is no menu item, but the owed flag is always cleared.
		refreshInProgress = false;
	}

	/**
	 * Walks the playlist off the main thread and brings the cache entries in line with the files
	 * on disk and with what the service is playing, returning whether any entry changed so
	 * onPostExecute knows to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		@Override
		protected final Boolean doInBackground(Object... params) {
			// Local copies, so onStop clearing the service or a broadcast swapping the playlist does
			// not affect this walk.
			final AudioCacheService cacheService = Podcast11962.this.cacheService;
			final Playlist playlist = Podcast11962.this.playlist;
			boolean cacheItemStateChanged = false;
			if (playlist != null && cacheService != null) {
				// Both storage checks are made once before the walk rather than per track.
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean downloadsAllowed = StorageUtils.isDownloadQueueEnabled();

				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlayingAudioItem =
							isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int tracks = playlist.size();
					// isCancelled() is checked for every track, so the cancel in onStop stops the
					// walk between tracks. This runs off the UI thread and reads the playlist and
					// cacheService through the local copies.
					for (int i = 0; i < tracks && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;
							boolean isAudioItemPlaying = audioItem.isSameAs(nowPlayingAudioItem);

							// Rules per cached item: with autoSave set and its file missing or
							// storage unavailable, autoSave is cleared; a DOWNLOADED item without
							// autoSave gets autoSave when its file exists, or falls back to NONE.
							// Example: a deleted file with autoSave set becomes autoSave false.
							if (cacheService.hasItem(filename)) {
								CacheItem cacheItem = cacheService.getCacheItem(filename);
								if (cacheItem.autoSave) {
									// Reset the flag if the downloaded file is gone
									if (!(storageAvailable && isFileCached(cacheService, cacheItem.fileName))) {
										cacheService.setAutoSave(filename, false);
										cacheItemStateChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && isFileCached(cacheService, cacheItem.fileName)) {
										cacheService.setAutoSave(filename, true);
									} else {
										cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
									}
									cacheItemStateChanged = true;
								}

								// This reads the status field of the cache item fetched above.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued downloads are started only when
								// StorageUtils.isDownloadQueueEnabled() allows it. Items still marked PLAYING
								// or STREAMING that are no longer the service's current track are
								// set to STOPPED.
								if (downloadsAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									// Download queued items; a stream cannot be downloaded
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.startDownload(audioItem.uri, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
										cacheStatus == CacheItem.CacheStatus.STREAMING) &&
										(!isPlaylistPlaying || !isAudioItemPlaying)) {
									cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
									cacheItemStateChanged = true;
								}
							}
							// The service's current item in this playlist is then marked STREAMING
							// or PLAYING while playing, or PAUSED while paused, whether or not it
							// had a cache entry.
							if (isPlaylistPlaying && isAudioItemPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
									}
									cacheItemStateChanged = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
									cacheItemStateChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; play states are left as
					// they are.
					int tracks = playlist.size();
					for (int i = 0; i < tracks && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;
							if (cacheService.hasItem(filename)) {
								CacheItem cacheItem = cacheService.getCacheItem(filename);
								if (cacheItem.autoSave) {
									if (!(storageAvailable && isFileCached(cacheService, cacheItem.fileName))) {
										cacheService.setAutoSave(filename, false);
										cacheItemStateChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && isFileCached(cacheService, cacheItem.fileName)) {
										cacheService.setAutoSave(filename, true);
									} else {
										cacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
									}
									cacheItemStateChanged = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
			}
			return cacheItemStateChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean cacheItemsStateChanged) {
			// The list is redrawn only when the walk changed something and the task was not
			// cancelled.
			if (!isCancelled() && cacheItemsStateChanged) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as context and listener; later
		// calls only swap in the new playlist and, when bound, the cache source.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist, cacheService,
					R.layout.podcast_list_row_podcast11962));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}

		// The scroll position saved by saveScrollPosition is restored after each adapter change.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist; with the service paused on this playlist nothing restarts, yet
				// autoPlayTrack is still cleared.
				boolean startPlaying = isStopped ||
						audioService.isPaused() && !isPlaylistPlaying;
				if (startPlaying) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlayOnLoad = false;
			} else {
				if (startPlayOnLoad) {
					// Start the first track in the playlist playing
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isStopped = audioService.isStopped();
					boolean startPlaying = isStopped ||
							audioService.isPaused() && !isPlaylistPlaying;
					if (startPlaying) {
						playTrackAt(0);
					}
					startPlayOnLoad = false;
				}
			}
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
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

	private void restoreScrollPosition() {
		SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
		if (myPrefs != null) {
			// With no saved value the list scrolls to row 0.
			int index = myPrefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}

		// NO_POSITION occurs when no row is fully visible, for example a single row taller than
		// the screen; 0 is stored then.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			// No item is completely visible
			index = 0;
		}
		// Save current scroll location in shared preferences
		SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
		if (myPrefs != null) {
			SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, index);

				if (playlist != null) {
					// Save the player state
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		// The manager answers with one of the broadcasts PlaylistManagerReceiver handles; a
		// NOT_LOADED answer leads to expandPlaylist.
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.action.LOAD",
				null, this, Podcast11962_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11962_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast11962_PlaylistManager.class);
		// A playlist carrying the id, modes and detail class is handed to the manager before the
		// EXPAND request, which also carries the four resource ids and the file name to save to.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast11962/podcast_playlist_20";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11962_Episode";
		Podcast11962_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
				PLAYLIST_FILES_ARRAY_ID);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				PLAYLIST_TITLES_ARRAY_ID);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				PLAYLIST_DESCRIPTIONS_ARRAY_ID);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				PLAYLIST_TRACK_TYPES_ARRAY_ID);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11962_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager saves the result, which is why the EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11962.PlaylistManager.action.SAVE",
				null, this, Podcast11962_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
				"Podcast11962_playlist.json");
		// The playlist itself is handed over through setCurrentPlaylist; the intent carries only
		// the action and the file name.
		Podcast11962_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewHtml(String html) {
		// A null uri is never new, so a track without a uri never starts a stream lookup.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem ai, final ShoutcastInfo info) {
		// Clearing these right away means a cancel of the progress dialog after the result arrives
		// finds no task to cancel.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Stream info is used only when it is non-null and is not the object returned
					// by ShoutcastInfo.empty(); otherwise the dialog shows only the playlist title
					// and description.
					if (info != null && info != ShoutcastInfo.empty()) {
						String crlf = System.getProperty("line.separator");
						String title = "";
						if (info.getSongTitle().length() > 0) {
							// With a song title the heading becomes two lines apart: "Radio" and
							// song "X" give "Radio", a blank line, then "X".
							title = ai.title + crlf + crlf + info.getSongTitle();
						} else {
							title = ai.title;
						}
						trackInfoTitle = title;

						// Status is online for any non-zero info.status, followed by lines for
						// current and unique listeners, peak, maximum and bitrate, each separated
						// by the platform line separator.
						String str = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						str += crlf;
						str += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						str += crlf;
						str += getString(R.string.metadata_peak_listeners, info.peakListeners);
						str += crlf;
						str += getString(R.string.metadata_max_listeners, info.maxListeners);
						str += crlf;
						str += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = str;
					} else {
						trackInfoTitle = ai.title;
						trackInfoShoutcast = "";
					}
					// Stream results have no tag data, so artist, album and year are cleared and
					// their sections hidden in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					boolean isNewTrackInfo = isNewHtml(ai.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		// One listener serves both buttons, and callers tell them apart by the `which` argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	// Responding to ringtone setting requests

	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		// Saved before the dialog so onActivityResult can continue with the same request after the
		// settings screen returns.
		pendingPermissionRequest = type;
		pendingPermissionItem = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Let the user grant the permission in the system settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this app's own package, and
								// its result returns with REQUEST_WRITE_SETTINGS.
								intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							// Declining or dismissing the explanation drops the pending request,
							// so nothing happens when the user returns.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	private void setRingtoneWithStoragePermission(final int type, final int trackIndex) {
		// Saved first so onRequestPermissionsResult, which receives only the request code, can
		// find the track.
		pendingPermissionRequest = type;
		pendingPermissionItem = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then ask again for the permission if the user agrees

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Yes button clicked
										ActivityCompat.requestPermissions(Podcast11962.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// No button clicked
										pendingPermissionRequest = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case AUDIO_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions, such as a row that no longer has a position, are ignored.
		if (position < 0) {
			return;
		}

		// Show an ad, then open the episode
		Intent actionIntent = new Intent(this, Podcast11962_Episode.class);
		actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		actionIntent.putExtra("TRACK_INDEX", position);
		// The playlist is handed to the manager before the ad is shown, and the episode screen is
		// started by the callback once the ad flow ends.
		Podcast11962_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showThen(this, new AdLoadCallback(this, actionIntent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// No menu is built for an invalid index or a missing playlist; the header uses the track
		// title, or a generic title when the item is null.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem ai = playlist.getItem(trackIndex);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// All playback and download items need the bound cache service; without it only the
			// share item is offered.
			if (cacheService != null) {
				boolean isCurrentTrack;
				// First branch: a remote track not yet in the cache, offered download, cancel,
				// stream and transport items; the else branch covers local or cached tracks,
				// offered play, transport and delete.
				if (ai != null && ai.isRemote() && !ai.isLocalFile() && !cacheService.isFileCached(ai.uri)) {
					// Online track that is not downloaded yet
					if (cacheMenuEnabled) {
						CacheItem.CacheStatus cacheStatus;
						// Download items appear only when the status is not QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING, and download-and-play is also hidden while
						// streaming.
						boolean downloadEnabled = cacheService != null
								&& (cacheStatus = cacheService.getStatus(ai.uri)) != CacheItem.CacheStatus.QUEUED
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;
						if (downloadEnabled) {
							if (cacheService.getStatus(ai.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(ai.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus cacheStatus;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean streamEnabled = cacheService != null
							&& (cacheStatus = cacheService.getStatus(ai.uri)) != CacheItem.CacheStatus.STREAMING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
							&& cacheStatus != CacheItem.CacheStatus.PLAYING;
					if (streamEnabled) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					// Pause, stop and rewind refer to the service's live state, so they are
					// offered only when the service plays this playlist with this row as current.
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getCacheIndex(ai.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					// Local tracks use the playlist's saved playback state, so play is hidden only
					// while this row is current and Playing.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getCacheIndex(ai.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache service reports the file as cached.
					if (ai != null && cacheService.isFileCached(ai.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				// The share item uses group 4, handled by onContextItemSelected.
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
