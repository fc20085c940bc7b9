/*
 * Shows a list of audio episodes and drives playback and downloads for it through two bound
 * services, AudioService and AudioCacheService. The list is either built at once from resource
 * arrays or loaded and expanded by the Podcast11954_PlaylistManager service, which answers with
 * local broadcasts. On those broadcasts the activity takes the list from the manager's static
 * current playlist, hands it to the player with attachPlaylist and to the RecyclerView adapter
 * with refreshEpisodeList. onStart binds both services and registers four local receivers, and
 * onStop saves the list, unbinds and unregisters, so the two calls must stay paired. Per-row
 * context menus, transport buttons and options items turn into intents for the services, while a
 * background CacheStatusTask brings cache entries in line with files on disk and the player's
 * state.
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
 * The activity passes itself three times to the PlaylistAdapter it creates, so row taps arrive in
 * onEpisodeClick and row long presses in onCreateItemContextMenu, alongside the View clicks of the
 * transport buttons.
 */
public class Podcast11954 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * A static holder shared by every instance of this activity; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker sharedStateHolder = new AndromoActivity.ParentChecker();

	/**
	 * Static and true, so in onCreateItemContextMenu the download entries depend only on the cache
	 * status of the item.
	 */
	private static boolean cacheActionsEnabled = true;

	/**
	 * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; it is set back to null once a result has been posted or the fetch failed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Ids for the managed dialogs: the fetch dialog is a spinner shown while metadata loads, and
	 * it is removed before the info dialog with the results is shown.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_FETCH_DIALOG_ID = 3;

	/**
	 * Codes 1 to 3 serve both as the context menu groups for ringtone, notification and alarm and
	 * as the runtime permission request code, so onRequestPermissionsResult can map them back to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_PERMISSION_CHANGE_SETTINGS = 50;

	/**
	 * File name handed to the playlist manager for every load, save and expand, and inside the
	 * load intent carried by play intents.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast11954_playlist.json";

	/**
	 * Cache file preloaded after the cache service switches to audio_cache.dat; a LOADED broadcast
	 * naming either file reruns the cache status task.
	 */
	private static final String CACHE_FILENAME = "Podcast11954_cache.dat";
	/**
	 * Given to each playlist expander as the detail activity class name; it names the same episode
	 * activity that onEpisodeClick and goto_current_track start.
	 */
	private static final String CACHE_CLASS_NAME =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11954_Episode";

	private static final String ANALYTICS_EVENT_TYPE = "Podcast";

	/**
	 * Wraps createPlayIntent in a service PendingIntent. With flags 0 the system hands back an
	 * existing PendingIntent whose intent matches apart from extras, keeping that one's old
	 * extras, so callers pass a fresh RequestCodes.next() value to keep each track index apart.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
	                                             int trackIndex, String title,
	                                             int requestCode) {
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY command for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, the manager prefix and an optional title, plus a nested
	 * PendingIntent that asks the playlist manager to load PLAYLIST_FILENAME.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
	                                       String title) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11954_PlaylistManager.getPackagePrefix());
		// A null or empty title leaves the TITLE extra out entirely rather than sending an empty
		// string.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast11954_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// The nested load PendingIntent gets its own request code so it cannot be merged with
		// another pending load intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds share text as the title, then speaker, event and date in parentheses joined by ", ",
	 * then a space and the uri, all wrapped by the listening_to string. For title "Surah 1",
	 * artist "Reader", no album and no date this gives "Surah 1 (Reader) x.mp3". With no title
	 * only the uri is used, and a null item or missing title and uri pass an empty description to
	 * listening_to.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String speaker = item.artist;
				String event = item.album;
				String dateStr = item.date;
				// Each of the three parts counts only when it is non-null and non-empty; an empty
				// album is treated the same as a missing one.
				boolean haveSpeaker = speaker != null && speaker.length() > 0;
				boolean haveEvent = event != null && event.length() > 0;
				boolean haveDate = dateStr != null && dateStr.length() > 0;

				// Parentheses are added only when at least one part is present; with none, the
				// title goes straight to the uri.
				if (haveSpeaker || haveEvent || haveDate) {
					StringBuilder sb = new StringBuilder(title);
					sb.append(" (");
					if (haveSpeaker) {
						sb.append(speaker);
						if (haveEvent) {
							sb.append(", ").append(event);
						}
						if (haveDate) {
							// The date string goes through DateParser and is shown as an
							// abbreviated date with no time, formatted for the device's locale.
							Date date = DateParser.parse(dateStr);
							sb.append(", ").append(
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (haveEvent) {
						sb.append(event);
						if (haveDate) {
							Date date = DateParser.parse(dateStr);
							sb.append(", ").append(
									DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (haveDate) {
						Date date = DateParser.parse(dateStr);
						sb.append(DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
					sb.append(")");
					title = sb.toString();
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				description = title;
			} else {
				String desc = item.uri;
				if (desc != null && desc.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to, description);
	}

	/**
	 * Lowercases the event type and appends a suffix, so "Podcast" gives "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
	}

	protected RecyclerView episodeList;
	/**
	 * Used to save and restore the first fully visible row across pauses and playlist refreshes.
	 */
	protected LinearLayoutManager layoutManager;

	private PlaylistSource cacheListener;

	/**
	 * Starts at -1 and is filled once in onCreate from ActivityUtils.getThemeColor; it is later
	 * passed to ActivityUtils.getAppName when share text falls back to the app name.
	 */
	int appIndex = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when the player binding connects; audioBindRequested stops onStart from binding a second
	 * time before that callback arrives, and onStop resets both flags after unbinding so the next
	 * onStart binds again.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	/**
	 * cacheStarted guards against starting and binding the cache service twice before it connects;
	 * cacheBound turns true in the connection callback, and onStop clears all three.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheStarted;

	/**
	 * Last text shown in the track title view, such as a player error; it is saved in the bundle
	 * and shown again in onCreate.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView currentTimeView;

	private Toast toast = null;

	private int defaultColor = -536870913;
	private int altColor = -536870913;
	private int toolbarColor;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Groups 1 to 3 of the context menu act only when the matching flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * showShareAction gates the share row action in the context menu and its handling, while
	 * showShareMenu decides whether the options menu keeps its share item.
	 */
	private boolean showShareAction = true;
	private boolean showShareMenu = true;

	/**
	 * Track index from the launching intent, -1 for none; it is consumed once, by whichever of
	 * playerConnection or refreshEpisodeList first has both a playlist and a bound player, while
	 * autoPlayPending asks for track 0 instead.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * whether the refresh action exists, whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean changingConfiguration;

	/**
	 * needRefreshAction keeps the refresh item in the options menu; refreshInProgress remembers a
	 * spinner asked for before that item existed so onCreateOptionsMenu can show it later, and
	 * both survive recreation through the bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;

	private boolean timeVisible = false;
	/**
	 * Main-thread handler that task callbacks post their dialog work through.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Remember a ringtone request while the user is away at a permission dialog or the settings
	 * screen; -1 in either one means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Item whose info is being fetched; it is saved as "GettingTrackInfo" so a recreated activity
	 * knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Uri of the last live stream whose info fetch returned null; volatile makes a write from a
	 * task callback visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Values shown by the track info dialog; they are filled before showDialog and kept in the
	 * bundle so onPrepareDialog can fill the dialog again after recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * True while the info dialog is up and cleared by its OK button or cancel; trackInfoView is
	 * the dialog's inflated layout, read by onPrepareDialog and onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Only the newest status task is kept here, and onStop cancels it.
	 */
	private CacheStatusTask cacheTask;

	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTimeText, so until that happens the
			// blinker does nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Shows the player's position on the seek bar and as text, using "0:00" when the position is
	 * -1. It reposts itself every 1000 ms only while the player is playing, so the loop ends when
	 * playback stops and must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && progressBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					progressBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.zalnodor.murottalalquran.quranmp3.R.string.Podcast11954_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT_TYPE;
	}

	/**
	 * Runs when the user comes back from the write-settings screen: if writing is now allowed and
	 * a ringtone request is still pending, the storage permission step continues; otherwise the
	 * pending request is dropped. Every other code goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PERMISSION_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set, since either one at -1 means the request was already
				// cleared, for example by cancelling the rationale dialog.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.zalnodor.murottalalquran.quranmp3.R.array.activity_000_classes);
	}

	/**
	 * A colour of -1 leaves the previous toolbar colour in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedStateHolder.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play hands this playlist to the player and plays its current
	 * index, or 0 without a playlist. Prev and next move the player when it is playing this list;
	 * otherwise they only move the list's current index and redraw rows, without starting
	 * playback. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == com.zalnodor.murottalalquran.quranmp3.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// The action string and class come from the bound service itself, so
					// startService delivers the command to that same service.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.prev) {
				// isPlayingThisPlaylist is true only when audioService is non-null, which the next
				// line relies on.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					// Not playing this list: only the local selection moves, and the adapter
					// redraws to show it.
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					getString(com.zalnodor.murottalalquran.quranmp3.R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(com.zalnodor.murottalalquran.quranmp3.R.string.audio_shuffle_is_off);
				}
			} else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.indicator_repeat) {
				Playlist.RepeatMode newMode;
				// The current mode comes from the playlist, or OFF without one; for example
				// ONE_TRACK becomes ALL_TRACKS and shows the repeating_all_songs toast.
				switch (playlist != null ? playlist.repeatMode : getRepeatModeDefault()) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, getString(com.zalnodor.murottalalquran.quranmp3.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, getString(com.zalnodor.murottalalquran.quranmp3.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newMode, getString(com.zalnodor.murottalalquran.quranmp3.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the list index. The groups match those
	 * added in onCreateItemContextMenu: 4 share, 11 download and play, 12 download, 13 cancel
	 * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Groups 1 to 3 set
	 * a ringtone, notification or alarm sound, and 6 opens track info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Rows add their entries with the list index as item id, so an id of -1 cannot come from
		// those entries and is passed on.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int menuId = item.getGroupId();
		// Track info is handled before the switch: the item is stored and the fetch dialog shown,
		// and onPrepareDialog then starts the actual fetch.
		if (menuId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(TRACK_INFO_FETCH_DIALOG_ID);
				}
			}
			return true;
		}
		// Shared by the share, download and delete branches; each one starts it only once it has
		// been built.
		Intent intent = null;
		switch (menuId) {
			// When system settings can be written (always the case below API 23) the storage
			// permission step runs directly; otherwise the user is first sent to the
			// write-settings screen and onActivityResult resumes from there.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithStoragePermission(REQUEST_SET_RINGTONE, itemId);
					} else {
						setRingtoneWithWriteSettings(REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithStoragePermission(REQUEST_SET_NOTIFICATION, itemId);
					} else {
						setRingtoneWithWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithStoragePermission(REQUEST_SET_ALARM, itemId);
					} else {
						setRingtoneWithWriteSettings(REQUEST_SET_ALARM, itemId);
					}
				}
				break;

			case 4:
				if (showShareAction) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String description = describeItem(audioItem);
							// The share text is the describeItem result, or "listening to" with
							// the app name when that result is empty.
							String shareText = description.length() == 0
									? getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to,
									ActivityUtils.getAppName(this, appIndex)) : description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R
											.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Download-and-play applies only to remote items that are not live streams. The play
			// PendingIntent travels with the download: a bound cache service gets it through
			// startDownloadWithOptions, otherwise a DOWNLOAD intent carries it with AUTOPLAY set
			// to true.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int nextRequestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayPendingIntent(
								this, playlist, itemId, audioItem.title,
								nextRequestCode);
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService.startDownloadWithOptions(
										audioItem.uri, false, true, playIntent);
							} else {
								// The application context keeps the request alive across orientation changes
								intent = new Intent(
										"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R
											.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Same filter as download-and-play, but the download is started without autoplay.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent(
									"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			}

			case 13: {
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Stream and play both go through playTrack, which may add a seek offset taken from
			// the cache.
			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause acts only when the row is the player's current track in this same playlist;
			// the service is marked active before the command is sent.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Rewind on the player's current track seeks to 0 and also sets the cache size entry
			// for the uri to 0; on any other track only the cache entry is reset, which needs a
			// bound cache service. Rows are redrawn only when one of these happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean dirty = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setCacheSize(playlist.getUri(itemId), 0);
						}
						dirty = true;
					} else if (cacheService != null) {
						cacheService.setCacheSize(playlist.getUri(itemId), 0);
						dirty = true;
					}
					if (dirty) {
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete goes straight to a bound cache service, or otherwise through a DELETE intent
			// built on the application context.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent(
									"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}

			// Groups not listed here fall to the superclass; every handled group returns true,
			// even when its flag or checks blocked the action.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle and reads autoplay on
	 * first launch. It then either builds the playlist from resource arrays, asks the manager to
	 * load a saved copy when the list is expandable, or, while the manager is busy, only restores
	 * flags and the spinner. Loaded results arrive later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.zalnodor.murottalalquran.quranmp3.R.string.Podcast11954_activity_title);

		episodeList = (RecyclerView) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.recycler);
		episodeList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);

		// Filled only once, so a value already set is kept.
		if (appIndex == -1) {
			appIndex = ActivityUtils.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null parcel means a fetch was under way when the old instance went away; it
			// also makes the load below use a max age of 0.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved status or error text again in the title view.
			if (statusText != null) {
				showTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so a rotation does not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Podcast11954_PlaylistManager.isLoadingOrExpanding(this)) {
			// No playlist is saved, so work from the playlist resources
			playlistExpandable = Playlist.isExpandable(this,
					com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_types,
					com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 while a track info fetch or dialog is being restored, and
				// 86400000 ms, that is 24 hours, otherwise.
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
			} else {
				// A non-expandable list is built at once from the arrays, with the same playlist
				// id, modes and detail class that expandPlaylist uses.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast11954/podcast_playlist_16";
				Playlist.PlaylistExpander resourceExpander = expander.
						fromResources(this, com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_files,
								com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_titles,
								com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_descriptions,
								com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.detailActivityClassName = CACHE_CLASS_NAME;
				playlist = resourceExpander.build();
				refreshEpisodeList();
			}
		} else {
			// The manager is busy: a fresh launch works out the flags from the arrays, while a
			// recreated instance keeps the values from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this,
								com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_types,
								com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_files);
			}
			if (Podcast11954_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this,
				(LinearLayout) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The fetch dialog's cancel listener cancels the running task, clears the pending item and
	 * removes the dialog. The info dialog keeps its inflated view in trackInfoView, and its OK
	 * button or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case TRACK_INFO_FETCH_DIALOG_ID: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(com.zalnodor.murottalalquran.quranmp3.R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// removeDialog throws the managed instance away, so the next
							// showDialog builds a fresh one through onCreateDialog.
							removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
						}
					}
				});
				break;
			}

			case TRACK_INFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(
						com.zalnodor.murottalalquran.quranmp3.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is either kept in the action bar with its icon or removed. The refresh item
	 * is kept only when needRefreshAction is true, and any spinner asked for before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.zalnodor.murottalalquran.quranmp3.R.menu.podcast_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(com.zalnodor.murottalalquran.quranmp3.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.zalnodor.murottalalquran.quranmp3.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.zalnodor.murottalalquran.quranmp3.R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.zalnodor.murottalalquran.quranmp3.R.id.refresh);
			// showRefreshProgress set this flag when the refresh item did not yet exist; calling
			// it again here expands the item and clears the flag.
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.zalnodor.murottalalquran.quranmp3.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this,
				(LinearLayout) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the pending item and the service reference
	 * before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that end with handled false go to the superclass. The repeat items set their mode
	 * without a toast, goto_current_track opens the episode screen for the player's current track,
	 * refresh saves the scroll position and re-expands the list, and share builds text from the
	 * player or the list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
			case com.zalnodor.murottalalquran.quranmp3.R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case com.zalnodor.murottalalquran.quranmp3.R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case com.zalnodor.murottalalquran.quranmp3.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case com.zalnodor.murottalalquran.quranmp3.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case com.zalnodor.murottalalquran.quranmp3.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case com.zalnodor.murottalalquran.quranmp3.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case com.zalnodor.murottalalquran.quranmp3.R.id.goto_current_track: {
				boolean doHandle = false;
				if (playlist != null) {
					if (audioService != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						int currentTrack = playlist.getCurrentIndex();
						// An index of -1 means no track is selected; a toast is shown instead of
						// opening the episode screen.
						if (isCurrentPlaylist && currentTrack != -1) {
							intent = new Intent(this, Podcast11954_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", currentTrack);
							// The playlist goes into the manager's static slot before the episode
							// screen starts.
							Podcast11954_PlaylistManager.setCurrentPlaylist(playlist);
							doHandle = true;
							startActivity(intent);
						}
					}
				}
				if (!doHandle) {
					Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				break;
			}

			case com.zalnodor.murottalalquran.quranmp3.R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case com.zalnodor.murottalalquran.quranmp3.R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			case com.zalnodor.murottalalquran.quranmp3.R.id.share: {
				String playingTo = "";
				// While the player is active, its now-playing text is used unless it equals the
				// no_track string, followed by the current item's uri.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(com.zalnodor.murottalalquran.quranmp3.R.string.no_track))) {
						playingTo = getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// The space is added only when there is already text in front of the uri.
						if (playingTo.length() > 0) {
							playingTo += " ";
						}
						playingTo += currentItem.uri;
					}
				} else {
					// With an inactive player the selected item of this list is described; with
					// none selected, the app name fallback below applies.
					if (playlist != null) {
						int currentItemIndex = playlist.getCurrentIndex();
						if (currentItemIndex != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							playingTo = describeItem(audioItem);
						}
					}
				}
				if (playingTo.length() == 0) {
					playingTo = getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to,
							ActivityUtils.getAppName(this, appIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playingTo);
				startActivity(shareIntent);
				break;
			}

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the first visible row and the play state in preferences each time the screen leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		changingConfiguration = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills each section, hiding its heading,
	 * rule line and text when the value is empty. For the fetch dialog it starts the fetch: stream
	 * info for live streams, embedded tags from an asset file for assets and from the uri
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					textView = (TextView) trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						textView.setText(trackTitle != null && trackTitle.length() > 0 ?
								trackTitle : getString(com.zalnodor.murottalalquran.quranmp3.R.string.track_has_no_title));
					}

					// Artist, album, year, stream and description all follow the same pattern:
					// heading, line and text are shown together when the value is non-empty and
					// hidden together with GONE otherwise.
					View artistHeading = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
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

					View albumHeading = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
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

					View yearHeading = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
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

					View shoutcastHeading = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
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

					View descriptionHeading = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(
							com.zalnodor.murottalalquran.quranmp3.R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Posting the scroll waits until the dialog has been laid out, so the
							// saved trackInfoScrollY is applied to real content.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
									com.zalnodor.murottalalquran.quranmp3.R.id.scrollview);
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
			}
		} else if (dialogId == TRACK_INFO_FETCH_DIALOG_ID) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream whose uri is the last one that failed is not fetched again.
					// The dialog opens at once with ShoutcastInfo.empty().
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						TrackInfoTask.Listener shoutcastHandler =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(ShoutcastInfo info) {
										// A null result records the uri as bad, so the next
										// request for this stream skips the network and opens with
										// empty info.
										if (info == null) {
											lastBadHtml = audioItem.uri;
										}
										showTrackInfo(audioItem, info);
									}
								};
						StreamInfoTask task = new StreamInfoTask(shoutcastHandler);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = audioItem;
				TrackInfoTask.Listener tagsHandler =
						new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final String title, final String album,
							                        final String author, final String year) {
								// The UI work goes through the handler, so it runs on the main
								// thread whichever thread calls the listener.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
											trackInfoTask = null;
											pendingTrackItem = null;
											// An empty title tag falls back to the item's title;
											// the description is the item's.
											trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
											trackArtist = author;
											trackAlbum = album;
											trackYear = year;
											trackShoutcast = "";
											trackDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG_ID);
										}
									});
								}
							}
						};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(tagsHandler);
					trackInfoTask = task;
					try {
						String filename = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The folder is prefixed when set: folder "audio" and uri "01.mp3" give
						// "audio/01.mp3", while a null or empty folder leaves "01.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
									fillTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				MetadataTask task = new MetadataTask(tagsHandler);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, for example after a cancel, only the fetch dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * goto_current_track is visible only when the player holds this same playlist and a track is
	 * selected; supportInvalidateOptionsMenu calls after connecting or loading rerun this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(com.zalnodor.murottalalquran.quranmp3.R.id.goto_current_track);
		if (menuItem != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					enable = true;
				}
			}
			menuItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm; on a grant the pending track is set
	 * with that type. The pending values are cleared afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list the manager's saved status decides what happens on return: EXPANDED
	 * re-expands, and SAVED reloads with a max age of 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11954_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		changingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here must match those read in onCreate. The dialog's scroll offset is captured only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(
					com.zalnodor.murottalalquran.quranmp3.R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the player and starts and binds the cache service unless that is
	 * already done or requested, then registers four local receivers. Each receiver is registered
	 * only when its field is null, and onStop sets them back to null, so each start registers them
	 * exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the player service if it is not running; the connection
			// result arrives later in playerConnection.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; the intent uses the application context.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// Already bound: the cache files are switched and preloaded again, as the connection
			// callback would have done.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile(CACHE_FILENAME);
		}

		if (cacheReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			statusFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			statusFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			statusFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			statusFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			statusFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this process.
				localBroadcastManager.registerReceiver(cacheReceiver, statusFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the status task, unbinds both services, detaches the adapter's cache source, unregisters all
	 * receivers, drops view references and hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast11954_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound) {
			unbindService(playerConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((PlaylistSource) null);
		}

		// A save of the cache is requested before unbinding, while cacheService may still be set;
		// it may already be null here.
		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(com.zalnodor.murottalalquran.quranmp3.R.layout.audio_main);
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
	private void attachPlaylist(Playlist p) {
		// Beyond handing the list over: when the service's list is the same playlist but a
		// different instance, the service's current track is carried into p, taken from the
		// service list's index or else found in p by item and then by uri. A service list of
		// another playlist makes the method return without handing anything over, and p always
		// takes the service's playback state.
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaults();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(p)) {
						// The service holds a different playlist, so it keeps its own.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, the service list points at index 3 but the service now plays a
					// different item, so the current item is searched for in p instead.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = p.indexOf(currentItem);
							if (index == -1) {
								index = p.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves p's own current index unchanged.
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				p.state = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = 2;
		}
	}

	/**
	 * Remembers the request, then asks the user whether to open the system write-settings screen.
	 * OK opens that screen with result code 50, handled in onActivityResult, while the negative
	 * button or a cancel clears the pending request.
	 */
	private void setRingtoneWithWriteSettings(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		String question =
				getString(com.zalnodor.murottalalquran.quranmp3.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings page for this app's package.
						intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(intent, REQUEST_PERMISSION_CHANGE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showPermissionRationale(question, listener, cancelListener);
	}

	/**
	 * Without storage permission it requests it, showing a rationale dialog first when the system
	 * asks for one, and the grant is handled in onRequestPermissionsResult under the same 1 to 3
	 * code. With permission already held it sets the sound at once and clears the pending request.
	 */
	private void setRingtoneWithStoragePermission(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String question =
						getString(com.zalnodor.murottalalquran.quranmp3.R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Podcast11954.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showPermissionRationale(question, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, type
				);
			}
		} else {
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The local starts as SEQUENTIAL, and that is what is returned; the playlist and the service
	 * are consulted only when it is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Puts a built expander playlist with the fixed id and modes into the manager's static slot,
	 * then starts EXPAND with the resource array ids and the file name, asking the manager to save
	 * after expanding, and shows the spinner. The result comes back as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11954_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast11954/podcast_playlist_16";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = CACHE_CLASS_NAME;
		Podcast11954_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
				com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_titles);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_descriptions);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.zalnodor.murottalalquran.quranmp3.R.array.Podcast11954_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved file only if it is not older than expirationTime
	 * milliseconds; PLAYLIST_NOT_LOADED in the receiver falls back to expanding.
	 */
	private void loadPlaylist(long expirationTime) {
		Intent intent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.action.LOAD", null, this,
				Podcast11954_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist must be placed in the manager's
	 * static slot before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.action.SAVE", null, this,
				Podcast11954_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast11954_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the player and the playlist, then stores its name under REPEAT_MODE with
	 * commit, which writes synchronously. One Toast is reused, so quick repeated taps replace its
	 * text instead of stacking toasts; a null or empty message shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences settings =
				getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity",
						Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (successMessage != null && successMessage.length() > 0) {
			if (successMessage != null && successMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(successMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no extra permission and
	 * report true.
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
	 * Creates the adapter on first use or gives the existing one the new playlist and cache
	 * source, then restores the scroll position. With both a playlist and a bound player it runs
	 * any pending autoplay, playing only when the player is stopped, or paused on another
	 * playlist.
	 */
	private void refreshEpisodeList() {
		if (episodeList == null) {
			return;
		}
		if (episodeList.getAdapter() == null) {
			episodeList.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, cacheService,
							com.zalnodor.murottalalquran.quranmp3.R.layout.podcast_list_row_podcast11954));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		restoreScrollPosition();

		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isCurrentFile = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentFile)) {
				playTrack(autoPlayTrack);
			}
			// The autoplay index is used up even when the player was busy and nothing started.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean isCurrentFile = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentFile)) {
				playTrack(0);
			}
		} else {
			// No autoplay was asked for, so the method returns without touching the pending flag.
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * Selects the index, then stops early if the adapter has no item there or the player is not
	 * bound. Otherwise it hands the list to the player and sends PLAY. A cache index of 0 or more
	 * is added as SEEK_TO, while -1 adds nothing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		} else {
			audioItem = null;
		}
		if (audioItem == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()
		);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
		if (cacheService != null) {
			int cacheIndex = cacheService.getCacheIndex(audioItem.uri);
			if (cacheIndex >= 0) {
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", cacheIndex);
			}
		}
		startService(intent);
		// Cleared so showTrackTitle looks the view up again.
		trackTitleView = null;
		// An unbound player is bound with the same PLAY intent, and audioBindRequested keeps
		// onStart from binding it again.
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * On connect, a non-empty service list that is the same playlist replaces this activity's
	 * instance, so both share one object; an empty or missing service list receives this
	 * activity's list, and a different non-empty list is left alone. Then the cache task and any
	 * autoplay run and the options menu is rebuilt.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				startCacheTask();
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * On connect the cache switches to audio_cache.dat, preloads this list's file, becomes the
	 * adapter's cache source and starts a status task. On disconnect the adapter loses its cache
	 * source, though the cacheService field is kept until onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile(CACHE_FILENAME);
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((PlaylistSource) null);
			}
		}
	};

	/**
	 * Each call starts a new task; the field keeps only the newest one, which onStop cancels.
	 */
	private void startCacheTask() {
		cacheTask = new CacheStatusTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Scrolls to the row stored under listIndex, or to row 0 when nothing has been stored yet.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The first fully visible row is stored, with -1, meaning no row fully visible, stored as 0;
	 * the playlist's state name and current index are also written, and commit writes
	 * synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False for a missing service or a null or empty name; otherwise it checks that the service's
	 * path for the name exists on disk.
	 */
	private boolean cachedFileExists(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
	 * a live stream, or a ringtone is asked for on a device without telephony. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(com.zalnodor.murottalalquran.quranmp3.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(com.zalnodor.murottalalquran.quranmp3.R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							com.zalnodor.murottalalquran.quranmp3.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this,
						com.zalnodor.murottalalquran.quranmp3.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean nullManager = telephony == null;
		if (nullManager || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		} else {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = com.zalnodor.murottalalquran.quranmp3.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = com.zalnodor.murottalalquran.quranmp3.R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = com.zalnodor.murottalalquran.quranmp3.R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(stringId);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument; a
	 * back-press cancel goes to cancelListener.
	 */
	private void showPermissionRationale(String question,
	                                     DialogInterface.OnClickListener listener,
	                                     DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Without a refresh item the flag stays true, so onCreateOptionsMenu expands the item once it
	 * exists.
	 */
	private void showRefreshProgress() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * False for a null uri or the uri whose last fetch failed; true otherwise.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Posts the track info dialog for the given item
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		// The task and pending item are cleared right away, so a state save before the posted
		// runnable runs does not restart the fetch.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * With real info, the title becomes the item title, two line separators and the song title
	 * when that is non-empty, and a status block lists online state, listeners, peak, maximum and
	 * bitrate. ShoutcastInfo.empty() is compared by reference, so only that exact instance counts
	 * as empty. Artist, album and year are cleared, so those sections hide.
	 */
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
		String status;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
			// A non-zero status reads as online, and each listener and bitrate figure goes
			// on its own line.
			status = new StringBuilder()
					.append(getString(info.status != 0
							? com.zalnodor.murottalalquran.quranmp3.R.string.metadata_status_online
							: com.zalnodor.murottalalquran.quranmp3.R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(com.zalnodor.murottalalquran.quranmp3.R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(com.zalnodor.murottalalquran.quranmp3.R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(com.zalnodor.murottalalquran.quranmp3.R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(com.zalnodor.murottalalquran.quranmp3.R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackTitle = audioItem.title;
			status = "";
		}
		trackShoutcast = status;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * Looks up the time view only once and reuses it afterwards.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(
					com.zalnodor.murottalalquran.quranmp3.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Negative indexes are ignored. CLEAR_TOP reuses an episode screen already in the task, and
	 * the start is handed to AdLoader.showThen with an AdLoadCallback holding the intent.
	 */
	@Override
	public void onEpisodeClick(int listIndex) {
		if (listIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast11954_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", listIndex);
		Podcast11954_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	/**
	 * With a bound cache, a remote item that is not cached gets download, cancel, stream, pause,
	 * stop and rewind entries by cache status and player state. A local or cached item gets play,
	 * pause, stop, rewind and delete, judged by playlist.state. Without a bound cache only share
	 * can appear, and only for valid indexes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_title);
			}
			boolean isCurrentFile;
			if (cacheService != null) {
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isFileCached(audioItem.uri)) {
					if (cacheActionsEnabled) {
						CacheItem.CacheStatus downloadStatus = cacheService.getStatus(audioItem.uri);
						// For example a remote item with status STREAMING gets download (12) but
						// not download-and-play (11), and it also gets no stream entry (14).
						boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
								&& downloadStatus != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								contextMenu.add(11, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_download);
						}
					}
					if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						contextMenu.add(13, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.uri);
					boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						contextMenu.add(14, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_stream);
					}
					isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
					if (isCurrentFile && audioService.isPlaying()) {
						contextMenu.add(16, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_pause);
					}
					if (isCurrentFile && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(17, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getCacheIndex(audioItem.uri) > 0) {
						contextMenu.add(18, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
					// Play, pause and stop here follow the state stored on the playlist, which
					// attachPlaylist copies from the service.
					AudioService.PlaybackState playbackState = playlist.state;
					if (!isCurrentFile || playbackState != AudioService.PlaybackState.Playing) {
						contextMenu.add(15, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_play);
					}
					if (isCurrentFile) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							contextMenu.add(16, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							contextMenu.add(17, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(18, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getCacheIndex(audioItem.uri) > 0) {
						contextMenu.add(18, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && cacheService.isFileCached(audioItem.uri)) {
						contextMenu.add(19, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_delete);
					}
				}
			}
			if (showShareAction) {
				contextMenu.add(4, listIndex, 0, com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows, DELETED shows a toast when the uri belongs to this list,
	 * LOADED for either cache file reruns the status task and redraws, and ERROR shows any
	 * non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(uri);
						if (index != -1) {
							Toast.makeText(Podcast11954.this,
									com.zalnodor.murottalalquran.quranmp3.R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME)) {
						startCacheTask();
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do for a cancelled download
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast11954.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the player holds this same playlist.
			boolean mediaPlayingThis = isPlayingThisPlaylist();
			if (!mediaPlayingThis) {
				return;
			}
			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown in this list
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				// Error text goes to the title view and into statusText, so it survives
				// recreation.
				if (errorMessage != null) {
					showTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText is set even when the view cannot be found, so onCreate can show it later.
	 */
	private void showTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(
					com.zalnodor.murottalalquran.quranmp3.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	/**
	 * LOADED and EXPANDED both take the manager's playlist, apply the default repeat and the
	 * shuffle mode, attach it and refresh the rows; only LOADED saves again, and only EXPANDED
	 * hides the spinner. NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			Playlist loadedPlaylist;
			boolean mediaPlayingThis;
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, since the check compares the service's
				// list with the old list.
				mediaPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Podcast11954_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshEpisodeList();
					savePlaylist();
					if (mediaPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				mediaPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Podcast11954_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshEpisodeList();
					if (mediaPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11954.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Brings the cache entries of the playlist's items in line with the files and the player state
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {
		}

		/**
		 * Runs off the UI thread and returns whether any cache entry changed. It drops autoSave
		 * when storage is unavailable or the file is gone, turns DOWNLOADED entries into autoSave
		 * or NONE, starts QUEUED downloads when the queue is enabled, and sets STOPPED, STREAMING,
		 * PLAYING or PAUSED from the player. Without a player only the file checks run.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean dirty = false;
			// The fields are read once, so the loop works with the same service objects even if
			// onStop clears the fields meanwhile.
			AudioCacheService cacheService = Podcast11954.this.cacheService;
			AudioService audioService = Podcast11954.this.audioService;
			if (playlist != null && cacheService != null) {
				boolean needDownload = StorageUtils.isStorageAvailable();
				boolean autosave = StorageUtils.isDownloadQueueEnabled();
				if (audioService != null) {
					boolean mediaPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player holds another list, items are compared with
					// AudioItem.empty() instead of the player's current item.
					AudioItem audioItem = mediaPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// The loop checks for cancellation before each item, so a cancel from onStop
					// ends it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.isSameAs(audioItem);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.autoSave) {
									// For example, an autoSave entry with storage unavailable
									// loses autoSave even when its file exists.
									if (!(needDownload && cachedFileExists(cacheService, cacheItem.fileName))) {
										cacheService.setAutoSave(uri, false);
										dirty = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (needDownload && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setAutoSave(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (autosave && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING)
										&& (!mediaPlayingThis || !currentItem)) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									dirty = true;
								}
							}
							// The current track's status is set even if it had no cache entry yet.
							if (mediaPlayingThis && currentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									dirty = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.autoSave) {
									// continue skips setting dirty for an entry that needed no
									// change.
									if (needDownload && cachedFileExists(cacheService, cacheItem.fileName)) {
										continue;
									}
									cacheService.setAutoSave(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (needDownload && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setAutoSave(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return dirty;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws only when the task was not cancelled and something
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			if (!isCancelled() && dirty && episodeList != null) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
