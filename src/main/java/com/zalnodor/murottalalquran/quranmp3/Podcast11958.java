/*
 * Shows a podcast's track list and drives its playback through a bound AudioService, while a bound
 * AudioCacheService tracks which tracks are queued, downloading, downloaded or streaming. The
 * playlist is built at once from resource arrays, or, when expandable, loaded or expanded by the
 * playlist manager service, whose result returns as a local broadcast to PlaylistManagerReceiver
 * and then flows through syncServicePlaylist and refreshList into the PlaylistAdapter. onStart
 * binds both services and registers four local receivers, and onStop saves state and undoes all of
 * it, so every service reference is null-checked before use. Row context menus map group ids to
 * download, stream, playback, sharing and sound actions, and a track info dialog is filled by a
 * background task chosen by the track's type.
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

import java.io.File;
import java.io.IOException;

/**
 * The PlaylistAdapter calls onEpisodeClick when a row is tapped and onCreateItemContextMenu when a
 * row's menu is built, passing the row's playlist index; the chosen menu entry then returns
 * through onContextItemSelected with that index as its item id and the action as its group id.
 */
public class Podcast11958 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	//Track context menu group identifiers
	private static final int SET_AS_RINGTONE = 1;
	/**
	 * The sound kinds 1 to 3 serve twice, as context menu group ids and as runtime permission
	 * request codes: setAsSoundWithPermission passes the kind to requestPermissions, and
	 * onRequestPermissionsResult switches on the same three values.
	 */
	private static final int SET_AS_NOTIFICATION = 2;
	private static final int SET_AS_ALARM = 3;
	private static final int SHARE_TRACK = 4;
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int DOWNLOAD_TRACK = 12;
	private static final int CANCEL_TRACK = 13;
	private static final int STREAM_TRACK = 14;
	private static final int PLAY = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int REWIND_TRACK = 18;
	private static final int DELETE_TRACK = 19;

	//Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog; showing the progress dialog is what
	 * starts the info fetch, because onPrepareDialog launches the task for pendingAudioItem.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume the pending sound request.
	 */
	private static final int ANDROID_EDIT_SETTINGS_PERMISSION_RESULT = 50;
	/**
	 * Written to audioService.playerType and into the play and start intents each time this
	 * activity hands a playlist to the service.
	 */
	private static final int PLAYER_TYPE = 2;
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the usual age limit handed to
	 * loadPlaylistIfStale.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

	/**
	 * Name of the playlist file that the playlist manager loads, saves, and writes after
	 * expanding; the same name goes into the load intent embedded in every playback intent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast11958_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Together with AUDIO_CACHE_FILENAME, the two cache files the cache service is switched to and
	 * preloaded with; a LOADED broadcast naming either of them triggers a new cache reconcile.
	 */
	private static final String PODCAST_CACHE_FILENAME = "Podcast11958_cache.dat";
	/**
	 * Identifier given to every playlist built here, both from resources in onCreate and for an
	 * expand request.
	 */
	private static final String PLAYLIST_ID = "Podcast11958/podcast_playlist_14";
	/**
	 * Class name handed to playlist builders as the detail activity for tracks.
	 */
	private static final String EPISODE_CLASS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11958_Episode";

	//Saved state and preference keys
	private static final String LIST_INDEX_PREFS_KEY = "listIndex";
	/**
	 * Written by saveListPosition next to the list index, taken from playlist.state and
	 * playlist.getCurrentIndex().
	 */
	private static final String PLAYER_STATE_PREFS_KEY = "playerState";
	private static final String CURRENT_TRACK_PREFS_KEY = "currentTrack";
	private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";
	/**
	 * Intent extras read by onCreate on a fresh start only; the auto-play extra selects a track
	 * index to start once both playlist and service are ready.
	 */
	private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
	/**
	 * Keys used by onSaveInstanceState and read back in onCreate, so an open or pending track info
	 * dialog, the refresh spinner and the status text carry over when the activity is recreated.
	 */
	private static final String SHOWING_TRACK_INFO_EXTRA = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_PREFS_KEY = "LastBad7Html";
	private static final String TRACK_INFO_AUDIO_ITEM_EXTRA = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";
	private static final String STATUS_TEXT_EXTRA = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";

	/**
	 * Static, so shared by every instance; when false, onCreateItemContextMenu leaves out the
	 * download entries.
	 */
	private static boolean downloadOptionsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text put in the title view by setStatusText; kept in the saved state so onCreate can
	 * show it again.
	 */
	private String statusText;
	/**
	 * Set when the binding connects and cleared in onDestroy; it can still be null between those
	 * points, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound means the connection callback has run, requested means bindService was called. onStart
	 * checks both so a bind still in flight is not repeated, and onStop clears both after
	 * unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recently started reconcile task; onStop cancels it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
	 * description scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog: showTrackInfo resets it to 0 for new content,
	 * onSaveInstanceState captures it, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog's sections; a null or empty value hides the matching heading,
	 * divider line and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before the progress dialog is shown, stored in the
	 * saved state and restored by onCreate, and cleared once the result arrives or the fetch is
	 * cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a track URI by isNewBad7Html and carried through the saved state; volatile
	 * makes writes to it visible across threads.
	 */
	volatile String lastBad7Html;
	/**
	 * Also decides whether onStop saves the playlist and whether onRestart asks the manager to
	 * reload or expand it.
	 */
	private boolean playlistExpandable; //True if the playlist needs to be expanded by the playlist manager
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, or when the refresh item was removed;
	 * startRefreshAnimation then falls back to setting refreshAnimating.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating; //True if the refresh action needs to show a progress item
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist turns out to be
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up; its OK and cancel handlers clear it. After recreation,
	 * onCreate uses it to load the playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The list currently shown; replaced by the service's copy when that holds the same playlist,
	 * or by the manager's result on a LOADED or EXPANDED broadcast.
	 */
	private Playlist playlist;
	private PlaylistSource cacheProvider;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	/**
	 * -1 means not fetched yet; onCreate fills it from ActivityUtils.
	 */
	int themeColor = -1;
	/**
	 * Sound kind and track index of a request waiting on a permission dialog or the settings
	 * screen; -1 in both means nothing is pending, and each outcome path resets both.
	 */
	private int pendingPermissionKind = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	//Simple standalone toast used for setting text without having to create a new one each time
	private Toast toast = null;

	private int unsetFlagsA = -536870913;
	private int unsetFlagsB = -536870913;
	/**
	 * Same bound and requested pair as for the cache service, here for AudioService; playTrackAt
	 * also binds when not yet bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * Consumed by whichever of onServiceConnected or refreshList first finds both the playlist and
	 * the service present.
	 */
	private int autoPlayTrack = -1; //Which track to play (if the playlist is valid)

	/**
	 * Runs when AudioService binds. If the service already holds a non-empty playlist, the
	 * activity adopts the service's copy only when it is the same playlist and otherwise leaves
	 * the service's list untouched; if the service's list is null or empty, the activity's
	 * playlist is handed over. Auto play then starts here without checking the player's state,
	 * unlike refreshList, which spares a list that is already playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isDebugLogging();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					//Take over the service's copy if it holds the same playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's object means index and state changes made by the
						// service show up directly in this list and its adapter.
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setActive(isActiveController());
						isActiveController();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Reached only when the service's list is null or empty, so no other playlist
					// is displaced.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(isActiveController());
				}
				isActiveController();
				// Cache statuses depend on which item the service is playing, so they are
				// reconciled again now that the service is known.
				startCacheRefresh();
				// An explicit track index wins over autoPlayPending; both are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService binds: the service is pointed at this screen's two cache files,
	 * the adapter gets it as its cache source so rows can show download status, and a reconcile
	 * task runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(PODCAST_CACHE_FILENAME);
			isActiveController();
			// Marks the player active only when it already plays this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the adapter's cache source so rows stop reading from a disconnected service.
			cacheServiceBound = false;
			cacheProvider = null;
			isActiveController();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((PlaylistSource) null);
			}
		}
	};

	/**
	 * Each tick sets the elapsed-time view's visibility from blinkVisible and then flips the flag,
	 * so visibility alternates on every run.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the player's position in the seek bar and time view, then reposts itself after 1000 ms
	 * while playback continues; once the player is not playing it stops rescheduling. A position
	 * of -1 shows as 0:00.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getPosition();
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.formatTime(ms));
					}
					else {
						seekBar.setProgress(ms);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
					return;
				}
				isDebugLogging();
			}
		}
	};

	/*
	 * Builds a pending intent that starts playback of a track.
	 */
	static PendingIntent buildPlaybackPendingIntent(final Context context, final Playlist playlist, final int index, final String title, final int requestCode) {
		// The request code keeps pending intents apart: two with the same target and the same code
		// but different extras count as one PendingIntent, so callers draw a fresh code from
		// RequestCodes.next().
		return PendingIntent.getService(context, requestCode, buildPlaybackIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with track index, player type, the playlist id when
	 * a playlist is given, the manager prefix, and the title when non-empty. It also embeds a
	 * PendingIntent that starts the playlist manager's load of the playlist file, each time under
	 * a new request code.
	 */
	private static Intent buildPlaybackIntent(final Context context, final Playlist playlist, final int index, final String title) {
		Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
		if (playlist != null) {
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11958_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast11958_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return playIntent;
	}

	/*
	 * Returns a displayable string describing the specified track.
	 * This is used for the sharing action.
	 */
	private String describeTrack(final AudioItem item) {
		// Builds "title (artist, album, date) uri": title T, artist A, album B and no date give "T
		// (A, B) " followed by the URI. Without an artist the album leads, and without both the
		// formatted date stands alone in the brackets. With no title only the URI is used, and a
		// null item leaves the text empty; the result always goes through the listening_to string.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date.
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = text + ")";
				}

				description = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores kind and index first, because the permission result arrives later in
	 * onRequestPermissionsResult with only the request code. Without storage permission it either
	 * shows a rationale dialog whose OK requests the permission, or requests it straight away;
	 * with permission it sets the sound at once and clears the pending pair.
	 */
	private void setAsSoundWithPermission(final int type, final int index) {
		pendingPermissionKind = type;
		pendingPermissionIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int buttonIndex) {
						switch (buttonIndex) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionKind = -1;
								pendingPermissionIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The kind doubles as the request code so the result handler knows
								// which sound to set.
								ActivityCompat.requestPermissions(Podcast11958.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionKind);
								break;

							default:
								pendingPermissionKind = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingPermissionKind = -1;
						pendingPermissionIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Kinds outside 1 to 3 fall through without effect but still clear the pending pair.
		switch (type) {
			case SET_AS_RINGTONE:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_AS_NOTIFICATION:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_AS_ALARM:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingPermissionKind = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the age limit in
	 * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(final long maxAgeMilliseconds) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.action.LOAD", null, this, Podcast11958_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Called by the info task listeners, or directly when no fetch is needed or an asset cannot be
	 * opened.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing the pending task first means a later cancel of the progress dialog finds
		// nothing to cancel.
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			// Posting runs the dialog calls on the main thread, whichever thread invokes this
			// method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, info);
					// New content starts at the top; only a restored dialog scrolls to a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBad7Html(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE in the shared
	 * preferences file named here, and shows the optional text. commit writes synchronously before
	 * returning.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				// One Toast object is reused, so quick repeated taps replace its text instead of
				// queueing new toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/*
	 * Stores the title, shoutcast and description values shown by the track info dialog.
	 */
	private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// With real stream info, a non-empty song title is added to the track title after two line
		// breaks, and the stream section lists status, listeners, peak, maximum and bitrate on
		// five lines. ShoutcastInfo.empty() is compared by reference. Artist, album and year are
		// always blank, so onPrepareDialog hides those sections.
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by buttonIndex; dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showChoiceDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private static boolean isDebugLogging() {
		return false;
	}

	/*
	 * Returns whether the cached file with the given name exists.
	 */
	private boolean cachedFileExists(final String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// the file at the service's path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBad7Html; a null URI gives false.
	 */
	private boolean isNewBad7Html(String uri) {
		return (uri != null && !uri.equals(lastBad7Html));
	}

	/**
	 * Opens the system screen where the user grants this package write-settings access; the answer
	 * comes back through onActivityResult with request code 50, and declining or cancelling the
	 * dialog clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionKind = type;
		pendingPermissionIndex = index;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int buttonIndex) {
				switch (buttonIndex) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionKind = -1;
						pendingPermissionIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(intent, ANDROID_EDIT_SETTINGS_PERMISSION_RESULT);
						break;

					default:
						pendingPermissionKind = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				pendingPermissionKind = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	/*
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// When the service has no playlist, the new one is handed over directly. Otherwise, if the
		// service's list differs from the activity's playlist field and is a different playlist,
		// the service is left alone; if it is the same playlist, the service's current track is
		// located in the new list so playback continues on the same item.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaults();
				// Both receivers assign the new list to the playlist field before calling, so this
				// compares the service's list with the new one; equality skips the index matching.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if its item matches the service's
					// current item; otherwise the current item is searched in the new list by
					// identity, then by URI, so a reloaded list made of fresh objects still finds
					// the track through its URI. A null current item gives -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the new
					// list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new list before it replaces the
				// service's list.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * The title view is looked up lazily; playTrackAt and onStop null it so the next call finds it
	 * again.
	 */
	private void setStatusText(final String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	/*
	 * Attempts to play the audio file at the specified index in the current playlist.
	 *
	 * @param index The position of the audio file in the playlist.
	 */
	private void playTrackAt(final int index) {
		// The current index moves even when playback cannot start below.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so without an adapter nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		else {
			item = null;
		}
		// The service gets this playlist and is made active before the PLAY intent is sent with
		// the index.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);

			//Resume from the saved position of the track, if there is one
			if (audioCacheService != null) {
				// A non-negative cache index for the URI is sent as SEEK_TO so playback resumes
				// from there; a negative one sends no seek.
				int offset = audioCacheService.getCacheIndex(item.uri);
				if (offset >= 0) {
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", offset);
				}
			}
			startService(intent);

			titleView = null;
			// startService alone gives this activity no reference to the service, so it also binds
			// when not bound yet; the connection callback finishes the setup.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/*
	 * Starts a service that sets the selected audio file as a ringtone, notification or alarm sound.
	 *
	 * @param index The position of the audio file in the playlist.
	 */
	private void setTrackAsSound(final int index, final int soundType) {
		// Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
		// and for ringtones a phone radio; each failure shows its own toast. Only when all pass is
		// SetRingtoneService started with the item, the playlist folder and the sound type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isActiveController() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value, such as 7,
	 * throws IllegalArgumentException with the message "Invalid type: 7".
	 */
	private String soundTypeName(final int soundType) {
		int typeNameId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(typeNameId);
	}

	private static boolean isPlaylistLoadedNoticeShown() {
		return false;
	}

	/*
	 * Builds the name of the analytics event for this activity.
	 */
	private static String analyticsEventName() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/*
	 * Asks the playlist manager to expand the playlist from the resources.
	 */
	private void expandPlaylistFromResources() {
		// Sets a builder carrying this screen's playlist id, expand mode, orders and detail class
		// as the manager's current playlist, then sends EXPAND with the four resource array ids
		// and SAVE_AFTER_EXPANDING. The spinner started below is stopped by the PLAYLIST_EXPANDED
		// broadcast or by an ERROR_EXPANDING status.
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11958_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = EPISODE_CLASS_NAME;
		Podcast11958_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11958_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11958_track_titles);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11958_track_descriptions);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11958_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call with the current playlist and the cache service, which
	 * may still be null; later calls give the existing adapter the new playlist and, if bound, the
	 * cache service. The saved scroll position is restored before a pending auto play is
	 * considered.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11958));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Auto play fires only when the service is stopped, or is paused on another playlist,
			// so a playlist already playing is not interrupted. && binds tighter than ||, so the
			// condition reads isStopped() || (isPaused() && !isCurrentPlaylist). The track
			// request is used up even when it does not play.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode for playlists built from resources or for an expand request and
	 * for those delivered by the manager.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/*
	 * Restores the position of the list to the location of the last saved list position.
	 */
	private void restoreListPosition() {
		// With no saved value the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_PREFS_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/*
	 * Saves the position of the list's scroll to the preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1) when no row is fully visible, for example a single row taller than
			// the screen; 0 is stored instead.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == RecyclerView.NO_POSITION) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREFS_KEY, firstItemIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREFS_KEY, playlist.state.name());
						editor.putInt(CURRENT_TRACK_PREFS_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/*
	 * Returns whether this playlist is the currently-playing playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and plays a list that isSamePlaylist reports as this
		// one.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/*
	 * Returns whether the system settings can be written.
	 */
	private boolean canWriteSettings() {
		// Below API 23 (M), write-settings access is granted at install time, so true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void startCacheRefresh() {
		// A fresh task on every call, since an AsyncTask instance can execute only once; the field
		// keeps only the newest for onStop to cancel.
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.execute(new Void[0]);
		}
	}

	/*
	 * Returns whether the app is running on a device with mobile telephone hardware.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE gives false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/*
	 * Returns whether the external storage is mounted.
	 */
	private static boolean isStorageMounted() {
		// True only for MEDIA_MOUNTED; read-only or removed storage gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*
	 * Starts displaying the progress indicator on the refresh action if available.
	 */
	private void startRefreshAnimation() {
		// Before the menu exists the request is kept in refreshAnimating, which
		// onCreateOptionsMenu reads to start the animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	/*
	 * Stops displaying the progress indicator on the refresh action if available.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/*
	 * Sends an intent to the playlist manager used to save the current playlist.
	 */
	private void savePlaylist() {
		// The manager saves whichever playlist is its current one, so that is set before the SAVE
		// intent starts it.
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.action.SAVE", null, this, Podcast11958_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast11958_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onEpisodeClick(int trackIndex) {
		// A negative index, such as a row without a position, opens nothing.
		if (trackIndex < 0) {
			return;
		}

		final Intent intent = new Intent(this, Podcast11958_Episode.class);
		// CLEAR_TOP clears activities above an existing episode screen in the task instead of
		// adding another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);

		//Set the playlist in case the service isn't running and needs to be restarted
		Podcast11958_PlaylistManager.setCurrentPlaylist(playlist);

		// The episode screen opens only after AdLoader's interstitial step.
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int itemId) {
		// Builds the row menu from the track and its cache status. Without a bound cache service
		// only the title header and share appear, and an invalid index adds nothing at all, not
		// even share.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// Playback controls target the service only when it plays this playlist and this
				// row is its current track.
				boolean isPlayable = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

				//Streaming/download items
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri)) {
					// Remote, non-local tracks not yet cached get download, cancel and stream
					// entries; all other tracks get play, pause, stop, rewind and delete entries.
					CacheItem.CacheStatus status;
					if (downloadOptionsEnabled) {
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing; "download and play" is also hidden while it streams.
						boolean downloadable = (audioCacheService != null && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
						if (downloadable) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
					if (isDownloading) {
						menu.add(CANCEL_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean streamable = (audioCacheService != null && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
					if (streamable) {
						menu.add(STREAM_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_stream);
					}

					if (isPlayable && audioService.isPlaying()) {
						menu.add(PAUSE_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// Rewind needs a player position past 0 for the current row, or a cache index
					// above 0 for any other row.
					if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getCacheIndex(item.uri) > 0) {
						menu.add(REWIND_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}

				//Local or cached items
				else {
					AudioService.PlaybackState state = playlist.state;
					// Play shows for every row except the current one while this list's state is
					// Playing; pause covers Playing and Preparing, and stop any state but Stopped.
					if (!isPlayable || state != AudioService.PlaybackState.Playing) {
						menu.add(PLAY, itemId, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isPlayable) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(PAUSE_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(STOP_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getCacheIndex(item.uri) > 0) {
						menu.add(REWIND_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for tracks whose file is cached.
					if (item != null && audioCacheService.isFileCached(item.uri)) {
						menu.add(DELETE_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			//Menu items shared by all tracks
			if (shareEnabled) {
				menu.add(SHARE_TRACK, itemId, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11958_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int returnCode, Intent returnIntent) {
		// Back from the write-settings screen: if access is now granted, the stored request is
		// retried, which may still need storage permission; otherwise the pending pair is cleared.
		if (requestCode == ANDROID_EDIT_SETTINGS_PERMISSION_RESULT) {
			if (canWriteSettings()) {
				if (pendingPermissionKind != -1 && pendingPermissionIndex != -1) {
					setAsSoundWithPermission(pendingPermissionKind, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionKind = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, returnCode, returnIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the list to the service and sends PLAY with the list's current index, or
			// 0 without a playlist; pause and stop only send their actions.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// Previous and next go through the service only when it plays this list; otherwise
				// they just move this list's current index and redraw the rows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast naming the new
				// mode; no playlist counts as OFF.
				Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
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
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// The item id is the track index given to menu.add; -1 marks entries this screen did not
		// add.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog, whose onPrepareDialog starts
		// the fetch.
		if (groupId == TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingAudioItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
			case SET_AS_RINGTONE:
				// Each sound action needs its enabled flag; write-settings access then decides
				// between going straight to the storage permission step and opening the settings
				// screen first.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(SET_AS_RINGTONE, itemId);
					}
					else {
						requestWriteSettingsPermission(SET_AS_RINGTONE, itemId);
					}
				}
				break;

			case SET_AS_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(SET_AS_NOTIFICATION, itemId);
					}
					else {
						requestWriteSettingsPermission(SET_AS_NOTIFICATION, itemId);
					}
				}
				break;

			case SET_AS_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(SET_AS_ALARM, itemId);
					}
					else {
						requestWriteSettingsPermission(SET_AS_ALARM, itemId);
					}
				}
				break;

			case SHARE_TRACK:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// An empty description falls back to the app name in the same phrase.
							String listeningTo = describeTrack(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case DOWNLOAD_AND_PLAY_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this pending play intent apart from others;
						// it goes to the cache service directly when bound, or in the
						// AUTOPLAY_INTENT extra of a DOWNLOAD intent otherwise.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = buildPlaybackPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, playIntent);
							}
							else {
								Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download is requested by intent with
						// autoplay off.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;

			case CANCEL_TRACK:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case STREAM_TRACK:
			case PLAY:
				playTrackAt(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case PAUSE_TRACK:
				// Pause and stop act only on the current row of the list the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case STOP_TRACK:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case REWIND_TRACK:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					// Rewinding the current track seeks the player to 0; for any track the cache
					// size is reset to 0 when the cache service is bound, and the rows are redrawn
					// only when one of these happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
						}
						updateList = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case DELETE_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups consume the event even when their checks blocked the action.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Restores dialog and refresh state from the bundle, reads the auto-play index on a fresh
		// start only, then gets the playlist: built at once from resources when not expandable,
		// requested from the playlist manager when expandable, or left to the manager's coming
		// broadcast when it is already busy.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11958_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityUtils.getThemeColor(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_EXTRA);
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML_PREFS_KEY);
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_AUDIO_ITEM_EXTRA);
			// A saved pending item means an info fetch was under way, which also sets the playlist
			// age limit below to 0.
			if (pendingAudioItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA);
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Reading the auto-play extra only without saved state keeps a rotation from starting the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}
		autoPlayPending = false;

		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// no new request is sent.
		if (!Podcast11958_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11958_track_types, R.array.Podcast11958_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to one day old is accepted; with the info dialog
				// showing or pending the age limit is 0.
				loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? ONE_DAY_IN_MILLISECONDS : 0L);
			}
			else {
				// A non-expandable playlist is built straight from the four resource arrays and
				// shown without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = PLAYLIST_ID;
				builder = builder.fromResources(this, R.array.Podcast11958_track_files, R.array.Podcast11958_track_titles, R.array.Podcast11958_track_descriptions, R.array.Podcast11958_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = EPISODE_CLASS_NAME;
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// On a fresh start the expandable and refresh flags are worked out again; after
			// recreation the restored values stay.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11958_track_types, R.array.Podcast11958_track_files);
			}

			//Show the progress indicator again if the playlist manager is still expanding
			if (Podcast11958_PlaylistManager.isExpanding(this)) {
				// Restarts the refresh spinner when the manager is still expanding, since this
				// activity's menu item is new.
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo. The progress dialog's cancel
	 * stops a running fetch and removes the dialog, so the next showDialog creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int button) {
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
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned as an action with its icon when showShareAction is set. The refresh
	 * item stays only when needed, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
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
	 * cancel(true) also interrupts the task's thread; the service reference is dropped so later
	 * code in this activity sees null.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for items handled here; unhandled or refused items fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean success = true;
		Intent intent;
		switch (item.getItemId()) {
			// Opens the episode screen for the current track only when the service plays this list
			// and the list has a current index; otherwise a toast says there is none.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isCurrent && currentIndex != -1) {
						intent = new Intent(this, Podcast11958_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TRACK_INDEX_EXTRA, currentIndex);

						//Set the playlist in case the service isn't running and needs to be restarted
						Podcast11958_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case R.id.refresh:
				// Saving the scroll position first lets refreshList return to it once the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylistFromResources();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Repeat items change nothing without a playlist, and the event then goes to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					success = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					success = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					success = false;
				}
				break;

			case R.id.share:
				String listeningTo = "";
				// With an active service the share text is its now-playing text, unless empty or
				// the no-track text, followed by the current item's URI; otherwise the playlist's
				// current track is described; failing both, the app name is used.
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = describeTrack(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				success = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				success = false;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				success = false;
		}
		return success || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the scroll position, playback state and current index each time the screen is
		// left.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
	 * starts the task that fetches info for pendingAudioItem, or removes the dialog when there is
	 * none.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String value;

		//Show the track info dialog
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {

				//Track title
				TextView originalView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (originalView != null) {
					value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					originalView.setText(value);
				}

				//Artist
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				originalView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description sections follow one rule: a
				// non-empty value shows heading, divider and text, otherwise all three are gone.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (originalView != null) {
						originalView.setText(trackInfoArtist);
						originalView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (originalView != null) {
						originalView.setVisibility(View.GONE);
					}
				}

				//Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				originalView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (originalView != null) {
						originalView.setText(trackInfoAlbum);
						originalView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (originalView != null) {
						originalView.setVisibility(View.GONE);
					}
				}

				//Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				originalView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (originalView != null) {
						originalView.setText(trackInfoYear);
						originalView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (originalView != null) {
						originalView.setVisibility(View.GONE);
					}
				}

				//Shoutcast
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				originalView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (originalView != null) {
						originalView.setText(trackInfoShoutcast);
						originalView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (originalView != null) {
						originalView.setVisibility(View.GONE);
					}
				}

				//Full description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				originalView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (originalView != null) {
						originalView.setText(trackInfoDescription);
						originalView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (originalView != null) {
						originalView.setVisibility(View.GONE);
					}
				}
			}
		}

		//Load the track info behind the progress dialog
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingAudioItem;
			if (item != null) {
				// Live streams use StreamInfoTask unless isNewBad7Html rejects the URI, in which
				// case the dialog opens with empty stream info.
				if (item.type.isLiveStream()) {
					if (isNewBad7Html(item.uri)) {
						pendingAudioItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingAudioItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final ShoutcastInfo info) {
						showTrackInfo(item, info);
					}
				};
				// Assets are opened from the app's assets under the playlist folder, so folder
				// "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder uses the URI
				// as is.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException exception) {
						// If the asset cannot be opened, the dialog still opens, with empty stream
						// info, posted to the main thread.
						exception.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				// Every other track has its metadata read from its URI by MetadataTask.
				MetadataTask task = new MetadataTask(listener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// after this call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// The go-to-current-track item is visible under the same test its handler uses.
				if (isCurrent && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound kind from setAsSoundWithPermission. An empty result array, as
	 * when the request is interrupted, or a denial sets nothing; the pending pair is cleared on
	 * every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_AS_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_AS_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_AS_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionKind = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists go through the manager: status EXPANDED asks for a new
		// expansion, SAVED reloads the file if older than a day, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11958_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(ONE_DAY_IN_MILLISECONDS);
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
		// Marks that the activity is handing over a retained instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending info item is stored so onCreate knows a fetch was under way.
		if (pendingAudioItem != null) {
			outState.putParcelable(TRACK_INFO_AUDIO_ITEM_EXTRA, pendingAudioItem);
		}
		outState.putString(LAST_BAD_7_HTML_PREFS_KEY, lastBad7Html);
		outState.putBoolean(SHOWING_TRACK_INFO_EXTRA, showingTrackInfo);
		// The scroll offset is read only while the dialog shows; otherwise no value is written and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA, playlistExpandable);
		outState.putString(STATUS_TEXT_EXTRA, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is read again on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound, not started, here; playTrackAt and the play button start it.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		//Bind to cache service
		if (!cacheServiceBound && !cacheServiceRequested) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. If it is already bound, it is pointed at this screen's cache files again.
			cacheServiceRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(PODCAST_CACHE_FILENAME);
		}

		//Register the broadcast receivers
		if (audioCacheServiceReceiver == null) {
			// Each receiver is registered only when its field is null, matching onStop, which
			// unregisters and nulls all four.
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The steps run in order: the playlist is saved unless the manager is busy, the reconcile
		// task is cancelled, the audio service is unbound, and the adapter loses its cache source
		// before the cache is saved and that service is unbound.
		if (playlistExpandable && !Podcast11958_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((PlaylistSource) null);
		}

		//Save the cache, then unbind from the cache service
		AudioCacheService.requestSave(this, audioCacheService);
		// requestSave above receives the bound reference before it is nulled here.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceRequested = false;
			audioCacheService = null;
		}

		//Unregister all broadcast receivers
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so the next start looks them up again, and the spinner is
		// stopped.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		// -1 means no swatch colour, so the previous toolbar colour is kept.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's replies: LOADED and EXPANDED install the manager's current playlist,
	 * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and has no playlist or the same playlist as the
				// one shown before replacement; false when it is unbound or holds a different
				// playlist. Computed before playlist is reassigned below.
				boolean isCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded playlists get repeat OFF and the screen's shuffle order, whatever the
				// file held.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast11958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is saved again at once through the manager.
					savePlaylist();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					isPlaylistLoadedNoticeShown();
					isDebugLogging();
					isActiveController();
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylistFromResources();
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expandedPlaylist = Podcast11958_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					isActiveController();
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
				return;
			}
			if (!"com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalnodor.murottalalquran.quranmp3.Podcast11958.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Reacts to cache service broadcasts: status changes and a reload of either cache file redraw
	 * the rows, the latter after a new reconcile; a deleted file of this playlist shows a toast,
	 * and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isActiveController();
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast11958.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				// Only reloads of this screen's two cache files count.
				if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(PODCAST_CACHE_FILENAME))) {
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast11958.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts are ignored unless the service plays this screen's playlist.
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
				// Position updates move the seek bar and time text only while the seek bar exists.
				if (seekBar != null) {
					int seekTo = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.formatTime(seekTo));
					return;
				}
				isDebugLogging();
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();
			} else if (!"com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text through setStatusText, which also keeps
				// them for the saved state.
				String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/*
	 * Brings the cache status of the playlist's items in line with the files and the player state.
	 */
	final class CacheRefreshTask extends AsyncTask {

		public CacheRefreshTask() {
		}

		/**
		 * Null or empty file names count as missing.
		 */
		private boolean fileExists(final AudioCacheService cacheService, final String fileName) {
			return fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
		}

		@Override
		protected Object doInBackground(final Object[] objects) {
			// Runs on a background thread on copies of the activity's fields taken here.
			Playlist currentPlaylist = playlist;
			AudioCacheService cacheService = audioCacheService;
			AudioService playerService = audioService;
			boolean cacheChanged = false;
			// Nothing is done without a playlist and a bound cache service, and the result stays
			// false.
			if (currentPlaylist != null && cacheService != null) {
				// Storage and download-queue availability are read once per run and used for every
				// item.
				boolean isStorageAvailable = StorageUtils.isStorageAvailable();
				boolean isDownloadAllowed = StorageUtils.isDownloadQueueEnabled();
				if (playerService != null) {
					boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(playerService.getPlaylist());
					AudioItem playingItem = isPlayingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isNowPlaying = item.isSameAs(playingItem);

						//Reset the cache status if the cached file is missing
						if (cacheService.hasItem(uri)) {
							// Auto-saved items lose autosave when storage is unavailable or the
							// file is gone; DOWNLOADED items without autosave gain it when the
							// file exists and drop to NONE when it does not.
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.autoSave) {
								if (!(isStorageAvailable && fileExists(cacheService, cacheItem.fileName))) {
									cacheService.setAutoSave(uri, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (isStorageAvailable && fileExists(cacheService, cacheItem.fileName)) {
									cacheService.setAutoSave(uri, true);
								}
								else {
									cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								cacheChanged = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued remote, non-live tracks restart their download while the
							// queue is enabled; a PLAYING or STREAMING mark on anything but the
							// now-playing item becomes STOPPED.
							if (isDownloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									cacheService.startDownload(item.uri, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlayingThisPlaylist || !isNowPlaying)) {
								cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								cacheChanged = true;
							}
						}

						// The now-playing item's status mirrors the player: STREAMING or PLAYING
						// while playing, PAUSED when paused.
						if (isPlayingThisPlaylist && isNowPlaying) {
							CacheItem.CacheStatus status;
							if (playerService.isPlaying()) {
								status = playerService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							}
							else if (playerService.isPaused()) {
								status = CacheItem.CacheStatus.PAUSED;
							}
							else {
								// Neither playing nor paused: the stored status is left as it is.
								continue;
							}
							cacheService.setStatus(uri, status);
							cacheChanged = true;
						}
					}
				}
				else {
					// Without a player only the file checks run, with the same autosave and
					// DOWNLOADED rules as above.
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (!cacheService.hasItem(uri)) {
							continue;
						}
						CacheItem cacheItem = cacheService.getCacheItem(uri);
						if (cacheItem.autoSave) {
							if (isStorageAvailable && fileExists(cacheService, cacheItem.fileName)) {
								continue;
							}
							cacheService.setAutoSave(uri, false);
						}
						else {
							if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
								continue;
							}
							if (isStorageAvailable && fileExists(cacheService, cacheItem.fileName)) {
								cacheService.setAutoSave(uri, true);
							}
							else {
								cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
						}
						cacheChanged = true;
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// Returns whether any status or autosave flag changed, boxed as Boolean for
			// onPostExecute.
			return cacheChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			Boolean cacheChanged = (Boolean) result;
			// Runs on the main thread; rows are redrawn only for an uncancelled run that changed
			// something.
			if (!isCancelled() && cacheChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
