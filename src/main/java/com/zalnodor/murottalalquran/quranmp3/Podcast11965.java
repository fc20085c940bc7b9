/*
 * Presents a playlist of podcast episodes in a list, plays them through a bound AudioService and
 * tracks downloads through a bound AudioCacheService, turning taps, context-menu choices and
 * toolbar items into intents or direct calls on those services. The playlist is either built at
 * once from four parallel resource arrays or loaded and expanded by Podcast11965_PlaylistManager,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. The fields
 * playlist, audioService and audioCacheService are shared by the two service connections, the
 * receivers, the click handlers and the background CacheStatusTask. onCreate builds or requests
 * the playlist, onStart binds both services and registers the receivers, the connection callbacks
 * reconcile the activity's playlist with the service's and may start playback, and onStop saves,
 * cancels, unbinds and unregisters in turn.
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
import java.util.Map;

/**
 * The activity is its own click listener for the transport and mode buttons and the adapter's
 * listener for row taps and row context menus, so list rows and buttons reach the services through
 * the same methods below.
 */
public class Podcast11965 extends
		AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener
{
	//================================================================================
	// Constants
	//================================================================================
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids. The progress dialog is shown first; once its fetch task reports,
	 * showTrackInfoDialog removes it and shows DIALOG_TRACK_INFO in its place.
	 */
	private static final int DIALOG_TRACK_PROGRESS = 3;

	//================================================================================
	// Private static properties
	//================================================================================
	private static boolean downloadMenuEnabled = true;
	private static ParentChecker themeHelper = new ParentChecker();

	//================================================================================
	// Properties
	//================================================================================
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; most uses check it for
	 * null because a row tap or a broadcast can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field doubles as a registration flag: onStart registers only when it is null
	 * and onStop unregisters and nulls it, so a start and stop cycle does not register the same
	 * receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheStarted is set before the cache bind is issued and audioCacheBound when the
	 * connection arrives; onStart checks both, so a second onStart before the callback does not
	 * start and bind again. Both are reset in onStop.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheStatusTask cacheTask;
	/**
	 * Inflated in onCreateDialog for the track-info dialog and refilled by onPrepareDialog on each
	 * show; onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track-info dialog; reset to 0 for newly fetched
	 * info, saved while the dialog is visible and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog, written by fillTrackInfo and round-tripped through the saved
	 * instance state so the dialog can be refilled after the activity is recreated. A null or
	 * empty value hides its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched behind the progress dialog. It is saved as a
	 * parcelable, and finding it on restore makes onCreate count the track info as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for pendingItem; cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewTrackInfo; when a live stream's uri equals it,
	 * onPrepareDialog skips the stream fetch and shows empty info. It is kept across recreation
	 * under its own bundle key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * whether onCreate loads the saved JSON, whether onRestart reloads or re-expands and whether
	 * onStop saves, and it is set together with needRefreshAction.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnConnect;
	private boolean configurationChanging;
	protected RecyclerView episodeList;
	protected LinearLayoutManager episodeLayoutManager;
	/**
	 * Null until the options menu exists. refreshSpinning records a spinner request made before
	 * then, and onCreateOptionsMenu replays it; needRefreshAction keeps the refresh item in the
	 * menu. Both flags are saved with the instance state.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be shown; onPrepareDialog fills the dialog only
	 * while it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Replaced on several paths: by the service's own object when the player connection finds the
	 * same playlist there, and by the manager's current playlist on load or expand broadcasts.
	 * Code holding an earlier reference across those events keeps the old object.
	 */
	private Playlist playlist;
	private PlaylistSource cacheStatusListener;
	private SeekBar seekBar;
	/**
	 * currentTimeView and trackTitleView are found by id on first use; trackTitleView is also
	 * nulled after each playTrackAt and in onStop, so the next use finds it again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last colour reported by onToolbarSwatchReady other than -1.
	 */
	private int toolbarColor;
	/**
	 * -1 marks an unresolved colour; onCreate fills it from ActivityUtils.getThemeColor, and both
	 * share paths pass it to ActivityUtils.getAppName.
	 */
	int themeColor = -1;

	//--------------------------------------------------------------------------------
	// Temporary options states
	//--------------------------------------------------------------------------------
	private int pendingPermissionRequest = -1;
	/**
	 * Permission chain state, where -1 means no request in flight. Codes 1, 2 and 3 stand for
	 * ringtone, notification sound and alarm sound, the same numbers used as context-menu groups
	 * and as permission request codes. They are stored before any dialog or system prompt so
	 * onActivityResult and onRequestPermissionsResult can resume with the chosen track, and each
	 * exit path resets both to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by setRepeatMode, so repeated taps replace the message instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * serviceBinding is set whenever bindService is called for the player and is cleared only in
	 * onStop together with serviceBound, so onStart and playTrackAt do not issue a second bind
	 * while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The context-menu groups 1, 2 and 3 act only when the matching flag is true.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	/**
	 * shareEnabled adds the share entry to each row's context menu and gates its handler;
	 * showShareAction pins the toolbar share item, and without it the item is removed from the
	 * menu.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink so the time text alternates between visible and invisible.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; the track-info paths use it to
	 * change dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured at the end of onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	//--------------------------------------------------------------------------------
	// Incoming intent options
	//--------------------------------------------------------------------------------
	private int autoPlayTrack = -1;

	//================================================================================
	// Connection to the player service
	private ServiceConnection playerConnection =
			new ServiceConnection()
			{
				// Runs on the main thread once bindService succeeds and reconciles playlists: when
				// the service already holds a non-empty playlist, it is adopted only if it is the
				// same playlist, which keeps the service's current track and state; a different
				// non-empty playlist is left playing untouched; a null or empty one is replaced by
				// ours. Then cache statuses are reconciled and a requested autoplay is served.
				@Override
				public void onServiceConnected(
					ComponentName className,
					IBinder service
				)
				{
					// The binder exposes a reference to the service; the null check on
					// audioService below covers a reference that yields nothing.
					audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
					serviceBound = true;

					// If the service playlist is valid and matches ours, use the service playlist
					if (playlist != null && audioService != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() != 0)
						{
							if (playlist.isSamePlaylist(servicePlaylist))
							{
								playlist = servicePlaylist;
								// 2 is the player-type value this screen also puts in the
								// PLAYER_TYPE extra of its play intents, so direct assignments and
								// intents agree.
								audioService.playerType = 2;
								audioService.setActive(true);
								// The adapter must draw from the same object the service now
								// updates, or rows would show the old object's current track.
								PlaylistAdapter playlistAdapter = (PlaylistAdapter)episodeList.getAdapter();
								if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
						else
						{
							// Set the playlist provided by the PlaylistManager
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}

						// Run now because the task reconciles cache statuses against the service's
						// current item, which was unknown until this point.
						startCacheTask();

						// A track from the launch intent wins over playFirstOnConnect; both are
						// consumed here so a later reconnect does not start playback again.
						if (autoPlayTrack >= 0)
						{
							playTrackAt(autoPlayTrack);
							autoPlayTrack = -1;
							playFirstOnConnect = false;
						}
						else if (playFirstOnConnect)
						{
							playTrackAt(0);
							playFirstOnConnect = false;
						}
					}

					// Visibility of the go-to-current-track item depends on audioService, so the
					// menu is rebuilt now that it is set.
					supportInvalidateOptionsMenu();
				}

				//----------------------------------------------------------------------------
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					// Only the flag is cleared; audioService keeps its last value.
					serviceBound = false;
				}
			};

	//================================================================================
	// Connection to the cache service
	private ServiceConnection cacheConnection =
			new ServiceConnection()
			{
				// Selects the shared cache file and then preloads this screen's own cache file,
				// re-activates the player if it is on our playlist, lets the adapter read download
				// states and starts a status pass. LOADED broadcasts for either file later trigger
				// another pass and a redraw.
				@Override
				public void onServiceConnected(
					ComponentName className,
					IBinder service
				)
				{
					audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
					audioCacheBound = true;

					audioCacheService.switchFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast11965_cache.dat");

					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setActive(true);
					}

					PlaylistAdapter playlistAdapter = (PlaylistAdapter)episodeList.getAdapter();
					if (playlistAdapter != null) playlistAdapter.setCacheSource(audioCacheService);

					startCacheTask();
				}

				//----------------------------------------------------------------------------
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					// The adapter drops its cache source so rows stop querying a service that has
					// gone away.
					audioCacheBound = false;
					cacheStatusListener = null;

					PlaylistAdapter playlistAdapter = (PlaylistAdapter)episodeList.getAdapter();
					if (playlistAdapter != null) playlistAdapter.setCacheSource(null);
				}
			};

	//================================================================================
	private BlinkTimer titleBlinker = new BlinkTimer
	(
		new Runnable()
		{
			// Each run shows or hides the current-time text and flips titleVisible, so successive
			// runs make it blink; nothing happens until the time view has been looked up.
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					int visible = titleVisible ? View.VISIBLE : View.INVISIBLE;
					currentTimeView.setVisibility(visible);
					titleVisible = !titleVisible;
				}
			}
		}
	);

	//================================================================================
	private Runnable progressUpdater =
		new Runnable()
		{
			// Copies the player's position into the seek bar and time text. A position of -1 means
			// none is available: the bar receives -1 and the text shows "0:00". It reposts itself
			// after 1000 ms only while the service reports playing, so it stops by itself on pause
			// or stop.
			@Override
			public void run()
			{
				if (audioService == null || seekBar == null) return;

				int seekPos = audioService.getPosition();
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				}
				else
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Update every second
					seekBar.postDelayed(this, 1000);
				}
			}
		};

	//--------------------------------------------------------------------------------
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The caller supplies a distinct request code because PendingIntents for the same component
	 * and action that differ only in extras match each other, and with flags 0 an existing match
	 * is returned with its old extras. Example: two download-and-play requests for tracks 3 and 5
	 * under one code would both carry track 3.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds a self-contained play request: track index, player type 2, the playlist id when
	 * known, this manager's action prefix and an optional title. The nested pending LOAD intent
	 * gets a fresh code from RequestCodes.next() so it does not match another pending intent.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent playIntent = new Intent(
				"com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
				null, 		// URI (use default)
				context,  	// Context
				AudioService.class
				);

		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		// With no playlist the intent carries no id, leaving the index and the load intent to
		// locate the track.
		if (playlist != null)
		{
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}

		// Embed the appropriate PlaylistManager via a prefix action
		playIntent.putExtra
		(
			"com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast11965_PlaylistManager.getActionPrefix()
		);

		// Null or empty titles are left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty())
		{
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}

		// Attach the playlist load intent in case the playlist can't be matched by ID
		Intent loadIntent = Podcast11965_PlaylistManager.createLoadIntent(context, "Podcast11965_playlist.json");
		playIntent.putExtra
		(
				"com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0)
		);

		return playIntent;
	}

	//--------------------------------------------------------------------------------
	private String buildTrackDescription(AudioItem audioItem)
	{
		// Example: title "Lesson", album empty, artist "Reader" and a date give "Lesson (Reader,
		// <short date>) <uri>"; with album "Show" as well the text is "Lesson (Show, Reader,
		// <short date>) <uri>". An item without a title falls back to its uri alone, and a null
		// item or one without title and uri gives an empty description. The result is passed as
		// the argument of the listening_to string.
		String description = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title == null || title.length() == 0)
			{
				if (audioItem.uri != null && audioItem.uri.length() > 0)
				{
					description = audioItem.uri;
				}
			}
			else
			{
				String show = audioItem.album;
				String episode = audioItem.artist;
				String pubDate = audioItem.date;
				boolean hasShow = show != null && show.length() > 0;
				boolean hasEpisode = episode != null && episode.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;

				// With no album, artist or date the parentheses are omitted, giving "Lesson
				// <uri>".
				if (hasShow || hasEpisode || hasDate)
				{
					title += " (";

					if (hasShow)
					{
						title += show;
						if (hasEpisode)
						{
							title += ", " + episode;
						}

						if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							// Dates go through DateParser and are printed with the date shown and
							// every field abbreviated, in the device's locale.
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasEpisode)
					{
						title += episode;

						if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					title += ")";
				}

				if (title.length() > 0) title += " ";
				description = title + audioItem.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Last step of the ringtone chain, reached once WRITE_SETTINGS is granted. With storage
	 * permission it applies the tone at once; without it the pending code and track are stored and
	 * either a rationale dialog or the system prompt runs, and the answer comes back through
	 * onRequestPermissionsResult under the same request code.
	 */
	private void saveWithStoragePermission(int permissionRequest, int trackIndex)
	{
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale appears when the system reports that the user declined before.
			// Approving repeats the request with the stored code, while the negative button,
			// another button or dismissal clears the pending state so a stale track is not applied
			// later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write to storage
				showConfirmDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// If the user approves, do the original permission request
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Podcast11965.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			return;
		}

		// Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other code
		// applies nothing and only clears the pending state.
		switch (permissionRequest)
		{
			case 1:
			{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON with a maximum age in milliseconds;
	 * 86400000 is 24 × 60 × 60 × 1000, one day, and onCreate passes 0 instead while track info is
	 * being shown or restored. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
	 * latter leading to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.action.LOAD", null, this, Podcast11965_PlaylistManager.class);
		loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11965_playlist.json");
		loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	//--------------------------------------------------------------------------------
	private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo info)
	{
		// Cleared first because the fetch is over; otherwise onSaveInstanceState would save
		// pendingItem and a recreated activity would count the track info as still being restored.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Dialog changes are posted to the main-thread handler rather than made inside the
			// task callback.
			handler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Replace the progress dialog with the track info dialog
						removeDialog(DIALOG_TRACK_PROGRESS);

						fillTrackInfo(audioItem, info);

						// New info starts at the top of the description.
						trackInfoScrollY = 0;

						// Must be set before showDialog, since onPrepareDialog fills the dialog
						// only while this flag is true.
						showingTrackInfo = true;

						showDialog(DIALOG_TRACK_INFO);

						isNewTrackInfo(audioItem.uri);
					}
				}
			);
		}
	}

	//--------------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode is applied to the service, the in-memory playlist and the preferences so it
		// survives restarts; commit writes synchronously. A null or empty message shows no toast,
		// which the toolbar menu uses for silent changes.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	//--------------------------------------------------------------------------------
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info)
	{
		String extra;

		// Stream details are used only when info is present and is not the instance returned by
		// ShoutcastInfo.empty(), an identity comparison. The stream's song title goes after a
		// blank line, and the extra text gets five lines: online or offline status, current and
		// unique listeners, peak, maximum and bitrate. Artist, album and year are cleared so their
		// sections stay hidden; the description comes from the item.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");

			String title = info.getSongTitle();
			if (title.length() > 0)
			{
				trackTitle = audioItem.title + separator + separator + title;
			}
			else
			{
				trackTitle = audioItem.title;
			}

			extra = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
			+ separator + getString
			(
				R.string.metadata_current_listeners,
				info.currentListeners,
				info.uniqueListeners
			)
			+ separator + getString
			(
				R.string.metadata_peak_listeners,
				info.peakListeners
			)
			+ separator + getString
			(
				R.string.metadata_max_listeners,
				info.maxListeners
			)
			+ separator + getString
			(
				R.string.metadata_bitrate,
				info.bitrate
			);
		}
		else
		{
			trackTitle = audioItem.title;
			extra = "";
		}

		trackShoutcast = extra;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	//--------------------------------------------------------------------------------
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument; back or a
		// touch outside the dialog goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	//--------------------------------------------------------------------------------
	private boolean isCachedFileOnDisk(AudioCacheService cacheService, String cacheFilePath)
	{
		// The cache entry stores a file name that the service maps to a path; false for no service
		// or a null or empty name. It is also called from the CacheStatusTask thread.
		return cacheService != null
			&& cacheFilePath != null
			&& cacheFilePath.length() > 0
			&& new File(cacheService.getFilePath(cacheFilePath)).exists();
	}

	//--------------------------------------------------------------------------------
	private boolean isNewTrackInfo(String audioItemPath)
	{
		// False for a null path or one equal to lastBadHtml; with lastBadHtml null, every non-null
		// path counts as new.
		return audioItemPath != null && !audioItemPath.equals(lastBadHtml);
	}

	//--------------------------------------------------------------------------------
	private void requestWriteSettingsPermission(int permissionRequest, int trackIndex)
	{
		// On Android M and later WRITE_SETTINGS is granted from a system settings screen, not a
		// runtime prompt. The pending code and track are stored first; the screen is opened with
		// request code 50 and onActivityResult continues the chain, while declining or cancelling
		// clears the pending state.
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;
		showConfirmDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						// If the user approves, open the system settings screen
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data uri names this app's package so the settings screen opens
							// on its own entry.
							permissionIntent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
							startActivityForResult(permissionIntent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	//--------------------------------------------------------------------------------
	private void attachPlaylistToService(Playlist p)
	{
		// Hands a newly loaded or expanded playlist to the service without losing its position. If
		// the service holds an unrelated playlist the method returns and leaves it alone; with no
		// service playlist, p is set directly. Example: the service's copy of the same playlist
		// has index 4 and the item there is the one playing, so p moves to index 4 and takes the
		// service's playback state.
		if (audioService != null && p != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.getDefaults();
				// Equal playlists already agree on position, so only the state copy and the
				// hand-over remain.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(p))
					{
						return;
					}

					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The index is trusted only when it points at the item the service is playing;
					// otherwise the playing item is looked up in p, first as an item and then by
					// uri, and -1 results when nothing matches.
					if (trackIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							trackIndex = p.indexOf(current);
							if (trackIndex == -1)
							{
								trackIndex = p.indexOfUri(current.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 or one out of range for p leaves p's current index unchanged.
					if (p.isValidIndex(trackIndex))
					{
						p.setCurrentIndex(trackIndex);
					}
				}

				// Copied even when the index was not moved, so p reports the same playback state
				// the service is in.
				p.state = audioService.getState();
			}

			audioService.setPlaylist(p);
			audioService.playerType = 2;
		}
	}

	private void showStatusText(String text)
	{
		// Kept in a field so it is saved with the instance state and shown again after recreation.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Plays the row at position. The playlist index is updated first, even when nothing plays;
	 * playback needs both an adapter item and a bound service, and the item comes from the
	 * adapter, so the adapter must already list the playlist.
	 */
	private void playTrackAt(int position)
	{
		// Update playlist
		if (playlist != null) playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// Start the audio service
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null, 		// URI (use default)
				this,  	// Context
				audioService.getClass()
				);

			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", position);

			// A non-negative cache index for the uri is forwarded as SEEK_TO; a negative value
			// adds no extra, so the service gets no seek position.
			if (audioCacheService != null)
			{
				int cacheIndex = audioCacheService.getCacheIndex(audioItem.uri);
				if (cacheIndex >= 0)
				{
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", cacheIndex);
				}
			}
			// Started as well as bound so playback continues after this activity unbinds in
			// onStop.
			startService(intent);

			// Forces the next showStatusText to look the view up again.
			trackTitleView = null;

			// The bind only delivers the service reference; bindService does not pass the play
			// action to the service's start handler, which is why startService came first.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	//--------------------------------------------------------------------------------
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for the ringtone type, so notification and alarm sounds pass on
		// devices without a phone. Each failure shows its own toast; the work itself runs in
		// SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText
						(
							this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG
						).show();
					}
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText
						(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText
			(
				this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into the word shown in toasts; any other value throws, and the
	 * callers pass only the three handled types.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
			}
		}
		return name;
	}

	//--------------------------------------------------------------------------------
	private void expandPlaylist()
	{
		// Starts a fresh expansion of the tracks in the resource arrays. A playlist built from the
		// expander settings alone, with the same id that onCreate uses, is published as the
		// manager's current playlist; then EXPAND is sent with the four array resource ids, the
		// JSON file name and a request to save afterwards. The spinner starts here and stops on
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent expandIntent = new Intent
		(
			"com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast11965_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast11965/podcast_playlist_23";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11965_Episode";

		Podcast11965_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra
		(
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast11965_track_files
		);
		expandIntent.putExtra
		(
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast11965_track_titles
		);
		expandIntent.putExtra
		(
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast11965_track_descriptions
		);
		expandIntent.putExtra
		(
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast11965_track_types
		);

		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11965_playlist.json");
		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshProgress();
	}

	private void updateEpisodeAdapter()
	{
		if (episodeList == null) return;

		// Set and prepare episode list
		if (episodeList.getAdapter() == null)
		{
			// Created on first use with whatever cache service is bound, possibly none, since the
			// cache connection supplies it later; later calls repoint the existing adapter
			// instead.
			PlaylistAdapter adapter =
				new PlaylistAdapter
				(
					this,    // Context
					this,       // EpisodeClickListener
					this,	// ContextMenuListener
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast11965
				);
			episodeList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter =
					(PlaylistAdapter)episodeList.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheSource(audioCacheService);
			}
		}

		// Returns the list to the row saved by savePlaybackState.
		restoreScrollPosition();

		// Serves a pending autoplay only when it would not interrupt other playback: the service
		// must be stopped, or paused on a different playlist. Example: if the service is playing
		// another playlist, neither holds, nothing starts, and the request is still consumed.
		// Without a pending request the method returns and leaves playFirstOnConnect as it is.
		if (playlist != null && audioService != null)
		{
			boolean matchCurrentPlaylist;
			if (autoPlayTrack >= 0)
			{
				matchCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchCurrentPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect)
			{
				matchCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchCurrentPlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			playFirstOnConnect = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreScrollPosition()
	{
		// listIndex is written by savePlaybackState into the activity's own preferences; 0, the
		// top, is used when it was never saved.
		SharedPreferences playbackState = getPreferences(MODE_PRIVATE);
		if (playbackState != null)
		{
			// Restore position in list
			int listIndex = playbackState.getInt("listIndex", 0);
			if (episodeLayoutManager != null)
			{
				episodeLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	//--------------------------------------------------------------------------------
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) currentTimeView.setText(text);
	}

	//--------------------------------------------------------------------------------
	private void savePlaybackState()
	{
		// Saves the list position and, with a playlist, its playback state name and current index.
		// The first completely visible row is stored; -1, reported when no row is fully visible,
		// becomes 0. commit writes before returning, so the values are stored when onPause ends.
		if (episodeLayoutManager == null) return;

		// Get the first fully visible row
		int index = episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
		{
			index = 0;
		}

		SharedPreferences playbackState = getPreferences(MODE_PRIVATE);
		if (playbackState == null) return;

		SharedPreferences.Editor editor = playbackState.edit();
		if (editor == null) return;

		editor.putInt("listIndex", index);

		// Save the state of the player
		if (playlist != null)
		{
			editor.putString("playerState", playlist.state.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	//--------------------------------------------------------------------------------
	private boolean isPlayingCurrentPlaylist()
	{
		// Gates prev and next routing and the audio broadcasts, which only make sense when the
		// bound service is playing this screen's playlist.
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//--------------------------------------------------------------------------------
	private boolean canWriteSettings()
	{
		// Before Android M this permission is granted at install, so no settings screen is needed.
		boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this))
			{
				canWriteSettings = true;
			}
		}
		else
		{
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	//--------------------------------------------------------------------------------
	private void startCacheTask()
	{
		// Each call creates and executes a new task, and the field keeps the newest one, which
		// onStop cancels.
		cacheTask = new CacheStatusTask();
		if (cacheTask != null)
		{
			cacheTask.execute();
		}
	}

	//--------------------------------------------------------------------------------
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as telephony; only PHONE_TYPE_NONE, reported by
		// devices without a phone radio, makes setAsRingtone refuse the ringtone type.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//--------------------------------------------------------------------------------
	private static boolean isExternalStorageMounted()
	{
		// Ringtones need a mounted, writable external volume; read-only or removed states fail
		// this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//--------------------------------------------------------------------------------
	private void showRefreshProgress()
	{
		// With the menu built, the refresh item's action view is expanded to show progress;
		// otherwise the request waits in refreshSpinning until onCreateOptionsMenu.
		if (refreshItem != null)
		{
			// Start it if the action bar is up
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			// Not ready - we'll pick this up in the menu creation callback
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears a waiting request, so a later menu build does not start the spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	//--------------------------------------------------------------------------------
	private void savePlaylist()
	{
		Intent saveIntent = new Intent
		(
			"com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast11965_PlaylistManager.class
		);
		saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11965_playlist.json");

		// Published before the SAVE intent starts the service, so the manager writes this screen's
		// latest playlist rather than an earlier one.
		Podcast11965_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onEpisodeClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast11965_Episode.class);
		// CLEAR_TOP reuses an episode screen already in the task instead of stacking another; the
		// launch goes through AdLoader.showThen with a callback holding the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Make sure we have the current playlist so we don't lose any changes
		Podcast11965_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds each row's menu. Every item's group id names the action and its item id carries
		// the row position, which onContextItemSelected decodes: 11 download and play, 12
		// download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
		// share. Without the cache service only share can appear.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem audioItem = playlist.getItem(position);

		// Set up the menu header
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Context menu depends on the cache state
		if (audioCacheService != null)
		{
			boolean isCurrentTrack;
			// Remote items without a cached copy get download-oriented entries; local files and
			// remote items already in the cache get the play branch below.
			if
			(
				audioItem != null
					&& audioItem.isRemote()
					&& !audioItem.isLocalFile()
					&& !audioCacheService.isFileCached(audioItem.uri)
			)
			{
				if (downloadMenuEnabled)
				{
					CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioItem.uri);

					// Download entries appear only while no download or playback is queued,
					// running or done; download-and-play is also withheld while the track is
					// streaming.
					if
					(
						cacheStatus != CacheItem.CacheStatus.QUEUED
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
						&& cacheStatus != CacheItem.CacheStatus.PLAYING
					)
					{
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}

				if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered unless the track is already streaming, downloading,
				// downloaded or playing.
				CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(audioItem.uri);

				// If the track isn't already cached or streaming, offer to stream
				if
				(
					cacheStatus != CacheItem.CacheStatus.STREAMING
					&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
					&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
					&& cacheStatus != CacheItem.CacheStatus.PLAYING
				)
				{
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				// Pause, stop and rewind apply only to the service's current track on this same
				// playlist. This branch reads the service's live state; the branch below reads the
				// playlist's state field.
				isCurrentTrack =
					audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);

				if (isCurrentTrack && audioService.isPlaying())
				{
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}

				// Stop appears while playing or paused, and rewind needs a position past 0. For
				// any other row, rewind is offered when the cache holds an index above 0 for it.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, position, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getCacheIndex(audioItem.uri) > 0)
				{
					// If there's progress, allow a rewind option
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				isCurrentTrack =
					audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);

				AudioService.PlaybackState state = playlist.state;

				// Play is offered unless this row is the current track and already playing; pause
				// needs Playing or Preparing, and stop any state other than Stopped.
				if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
				{
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getCacheIndex(audioItem.uri) > 0)
				{
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}

				// If the track is saved in storage, offer a delete option
				if (audioItem != null && audioCacheService.isFileCached(audioItem.uri))
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	//================================================================================
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11965_activity_title);
	}

	//================================================================================
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns the parent class names.
	 * @return the array of parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Returns whether a parent activity can be launched.
	 * @return whether a parent activity can be launched
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable
			(
				this,
				"material"
			);
	}

	/**
	 * Indicates whether toolbar is enabled.
	 * @return true if toolbar is enabled, false otherwise
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	//================================================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// Return from the WRITE_SETTINGS screen under request code 50. The permission is
			// rechecked instead of reading resultCode; if granted and a chain is pending, it moves
			// on to the storage permission, otherwise the pending state is cleared.
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					saveWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//================================================================================
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	//================================================================================
	@Override
	public void onClick(View v)
	{
		// Handles the player controls. Prev and next go to the service only when it plays this
		// playlist; otherwise they merely move the playlist's current index and redraw the rows,
		// starting nothing. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a
		// missing playlist as OFF.
		if (v == null) return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before the play intent, so the track index
				// refers to it; without a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent playIntent = new Intent
				(
					audioService.getPlayAction(),
					null, 		// URI (use default)
					this,  	// Context
					audioService.getClass()
				);

				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent
				(
					audioService.getPauseAction(),
					null, 		// URI (use default)
					this,  	// Context
					audioService.getClass()
				));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent
				(
					audioService.getStopAction(),
					null, 		// URI (use default)
					this,  	// Context
					audioService.getClass()
				));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent
				(
					audioService.getPrevAction(),
					null, 		// URI (use default)
					this,  	// Context
					audioService.getClass()
				));
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent
				(
					audioService.getNextAction(),
					null, 		// URI (use default)
					this,  	// Context
					audioService.getClass()
				));
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle the repeat mode
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode
					(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode
					(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode
					(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	// ================================================================================
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Decodes the menu built in onCreateItemContextMenu: group id is the action and item id
		// the row. Group 6 shows track info, and 1 to 3 start the ringtone permission chain,
		// WRITE_SETTINGS first and storage second. Handled groups return true; an item id of -1 or
		// an unknown group goes to the superclass.
		AudioItem audioItem;
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Show track info
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					// Only stores the item and shows the progress dialog; onPrepareDialog picks
					// pendingItem up and starts the fetch.
					showDialog(DIALOG_TRACK_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
			{
				if (ringtonePermitted)
				{
					if (canWriteSettings())
					{
						saveWithStoragePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationPermitted)
				{
					if (canWriteSettings())
					{
						saveWithStoragePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmPermitted)
				{
					if (canWriteSettings())
					{
						saveWithStoragePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4:
			{
				// Shares the row's description as plain text; a missing playlist or item shows a
				// toast and shares nothing.
				if (!shareEnabled) break;

				Intent shareIntent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String message = buildTrackDescription(audioItem);
						if (message.length() == 0)
						{
							message =
								getString
								(
									R.string.listening_to,
									ActivityUtils.getAppName(this, themeColor)
								);
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}

				break;
			}
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Local files and live streams are skipped. A bound cache service takes
						// the pending play intent through startDownloadWithOptions; when unbound,
						// a DOWNLOAD intent starts the cache service with the same intent.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent =
							createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
						if (playIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, playIntent);
							}
							else
							{
								Intent downloadIntent = new Intent
								(
									"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
									null,    // URI (use default)
									getApplicationContext(),    // Context
									AudioCacheService.class
								);

								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);

								// Attach a play intent to start playing when the download is done
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);

								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Same choice without autoplay: a DOWNLOAD intent when the cache service
						// is not bound, a direct startDownload call when it is.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent
							(
								"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
								null,    // URI (use default)
								getApplicationContext(),    // Context
								AudioCacheService.class
							);

							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
						else
						{
							audioCacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case 13:
			{
				// Cancel download
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Stream or play
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the service's current track on this same
			// playlist, so a menu opened on another row does nothing.
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent pauseIntent = new Intent
						(
							audioService.getPauseAction(),
							null, 		// URI (use default)
							this,  	// Context
							audioService.getClass()
						);

						startService(pauseIntent);
					}
				}
				break;
			}
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent stopIntent = new Intent
						(
							audioService.getStopAction(),
							null, 		// URI (use default)
							this,  	// Context
							audioService.getClass()
						);

						startService(stopIntent);
					}
				}
				break;
			}
			case 18:
			{
				// Rewind
				if (audioService != null && playlist != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Rewinding the playing track seeks the player to 0 and sets the entry's cache
					// size to 0; for another row only the cache entry changes, and only with a
					// bound cache service. Rows redraw only when something changed.
					boolean cacheUpdated = false;
					if (isCurrentPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setCacheSize(playlist.getUri(index), 0);
						}
						cacheUpdated = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setCacheSize(playlist.getUri(index), 0);
							cacheUpdated = true;
						}
					}

					if (cacheUpdated)
					{
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				// Delete
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Deleting goes through a DELETE intent when the cache service is not
						// bound; the DELETED broadcast then shows a toast for rows of this
						// playlist.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent
							(
								"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
								null,    // URI (use default)
								getApplicationContext(),    // Context
								AudioCacheService.class
							);

							deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);

							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	//================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11965_activity_title);

		// Fixed size tells RecyclerView that item changes do not resize the list itself; the
		// layout manager is kept for saving and restoring the scroll row.
		episodeList = (RecyclerView)findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);
		episodeLayoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(episodeLayoutManager);

		if (themeColor == -1)
		{
			themeColor = ActivityUtils.getThemeColor(this);
		}

		// Restore from saved
		boolean restoringTrackInfo;

		// Restores the track-info and spinner state written by onSaveInstanceState under the same
		// keys; a saved pending item means a fetch was under way and counts as restoring track
		// info.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoringTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// get the source of the intent
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not autoplay again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the manager is idle, an expandable playlist is requested from its saved JSON and
		// arrives later by broadcast. A playlist that needs no expansion is built here from the
		// four resource arrays, with the same id as expandPlaylist, and listed at once.
		if (!Podcast11965_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable
					(
						this,
						R.array.Podcast11965_track_types,
						R.array.Podcast11965_track_files
					);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reload regardless of file age when track info is being shown
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast11965/podcast_playlist_23";
				Playlist.PlaylistExpander tracks =
				expander.fromResources
				(
					this,
					R.array.Podcast11965_track_files,
					R.array.Podcast11965_track_titles,
					R.array.Podcast11965_track_descriptions,
					R.array.Podcast11965_track_types
				);
				tracks.expandMode = Playlist.ExpandMode.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11965_Episode";
				playlist = tracks.build();

				updateEpisodeAdapter();
			}
		}
		else
		{
			// While a load or expansion is still running no new request is sent; its broadcast
			// will deliver the playlist. The flags are recomputed only on a fresh start because a
			// restored bundle already carries them.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable
											(
												this,
												R.array.Podcast11965_track_types,
												R.array.Podcast11965_track_files
											);
			}

			// Show the progress indicator again in the case of a rotation
			if (Podcast11965_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Set media buttons to affect the audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
	}

	//================================================================================
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// OK and cancel both clear the flag so the dialog is neither refilled
							// nor saved as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_TRACK_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling with back stops the running fetch with interruption and
						// removes the dialog, so the next request builds a fresh one; once the
						// task has finished, cancelling does nothing here.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_PROGRESS);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	//================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh action is needed; a spinner requested before
		// the menu was built is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	//================================================================================
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load ad
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// Only the fetch task and the service reference are dropped here; unbinding and receiver
		// removal happen in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	//================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Opens the episode screen for the current track only when the service plays this
				// playlist and it has a current index; otherwise a toast reports that there is no
				// current track.
				if (playlist != null && audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					int currentIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && currentIndex != -1)
					{
						Intent intent = new Intent(this, Podcast11965_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);

						// Make sure we have the current playlist so we don't lose any changes
						Podcast11965_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
						return true;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding so restoreScrollPosition, called
				// from updateEpisodeAdapter, can bring it back when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					// Repeat changes from the menu pass a null message, so no toast appears; with
					// no playlist the item falls through to the superclass.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.share:
			{
				String message = "";
				// With an active service the share text is the now-playing text, unless it equals
				// the no_track placeholder, followed by the playing item's uri; otherwise the
				// playlist's current item is described. An empty result falls back to the app
				// name.
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildTrackDescription(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message =
						getString
						(
							R.string.listening_to,
							ActivityUtils.getAppName(this, themeColor)
						);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent
					(
						audioService.getStopAction(),
						null, 		// URI (use default)
						this,  	// Context
						audioService.getClass()
					);
					startService(stopIntent);
				}
				return true;
			}
			default:
			{
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on each pause so the list row and playback state outlast both recreation and the
		// process.
		savePlaybackState();
		configurationChanging = false;
	}

	//--------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView tv;

			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				String title = trackTitle;
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.track_has_no_title);
				}
				tv.setText(title);
			}

			// Each of the five sections has a heading, a divider line and a text view; a section
			// is shown only when its text is non-empty, so info from fillTrackInfo hides artist,
			// album and year.
			View v1 = trackInfoView.findViewById(R.id.artist_heading);
			View v2 = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (v1 != null) v1.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v1 != null) v1.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			v1 = trackInfoView.findViewById(R.id.album_heading);
			v2 = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (v1 != null) v1.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v1 != null) v1.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			v1 = trackInfoView.findViewById(R.id.year_heading);
			v2 = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0)
			{
				if (v1 != null) v1.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v1 != null) v1.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
			v2 = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if (v1 != null) v1.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (v1 != null) v1.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			v1 = trackInfoView.findViewById(R.id.description_heading);
			v2 = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (v1 != null) v1.setVisibility(View.VISIBLE);
				if (v2 != null) v2.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackDescription);
					tv.setVisibility(View.VISIBLE);

					// Posted so the scroll is applied after the new text is laid out; scrolling
					// before layout could be clamped to shorter content.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Restore the saved scroll position
						scrollView.post
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			else
			{
				if (v1 != null) v1.setVisibility(View.GONE);
				if (v2 != null) v2.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_TRACK_PROGRESS)
		{
			// Starts the fetch for the item chosen in the context menu. Live streams query stream
			// metadata unless their uri matches lastBadHtml; assets are read through a file
			// descriptor; any other uri goes through MetadataTask. Only the live-stream listener
			// passes its result on, so other items always land in the plain branch of
			// fillTrackInfo.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					String streamMetadataTrack = audioItem.uri;

					if (!isNewTrackInfo(streamMetadataTrack))
					{
						showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
						return;
					}

					pendingItem = audioItem;

					TrackInfoTask.Listener listener =
						new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(ShoutcastInfo result)
							{
								showTrackInfoDialog(audioItem, result);
							}
						};

					StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
					trackInfoTask = streamInfoTask;

					streamInfoTask.execute(streamMetadataTrack);
				}
				else
				{
					pendingItem = audioItem;

					TrackInfoTask.Listener listener =
						new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(ShoutcastInfo info)
							{
								showTrackInfoDialog(audioItem, null);
							}
						};

					// Assets are opened relative to the playlist's folder. For example,
					// folder "audio" and uri "a.mp3" give "audio/a.mp3", while an empty folder
					// means the asset root.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						AssetFileDescriptor assetFileDescriptor;
						try
						{
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
							assetFileDescriptor = getAssets().openFd(fileName);

							assetInfoTask.execute(assetFileDescriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// A missing asset ends the fetch; the progress dialog is removed
							// through the handler so the removal runs after this prepare call
							// returns.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACK_PROGRESS);
										}
									}
								);
							}
						}
					}
					else
					{
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// closed.
				if (handler != null)
				{
					handler.post
					(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_PROGRESS);
							}
						}
					);
				}
			}
		}
	}

	//--------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shown under the same condition that onOptionsItemSelected checks before opening the
		// episode screen.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean enable = false;
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentIndex != -1)
				{
					enable = true;
				}
			}
			item.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult
	(
		int requestCode,
		String[] permissions,
		int[] grantResults
	)
	{
		switch (requestCode)
		{
			// Codes 1 to 3 come from saveWithStoragePermission; an empty grantResults means the
			// prompt was cancelled. The pending state is reset after every result, including codes
			// handed to the superclass.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	//--------------------------------------------------------------------------------
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload or re-expand the playlist depending on its saved status
		if (playlistExpandable)
		{
			// Only expandable playlists refresh here. The manager's saved status decides: EXPANDED
			// expands again, SAVED reloads with a one-day limit, and any other status leaves the
			// playlist alone.
			AdLoader.onActivityRestart();

			PlaylistStatus playlistStatus = Podcast11965_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	//================================================================================
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	//================================================================================
	@Override
	public void onResume()
	{
		super.onResume();
	}

	//--------------------------------------------------------------------------------
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//================================================================================
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keys must match those read in onCreate. The dialog scroll is read from the live view
		// only while the dialog is showing.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info state
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// Save status of any progress indicator
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the player service
		if (!serviceBound && !serviceBinding)
		{
			// Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service
			// if needed, and playTrackAt starts it when a track is played.
			serviceBinding = true;

			Intent intent = new Intent
			(
				"com.zalnodor.murottalalquran.quranmp3.audio.action.START",
				null, 		// URI (use default)
				this,  	// Context
				AudioService.class
			);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted)
		{
			// Start and bind to the cache service
			audioCacheStarted = true;

			// The cache service is started and then bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT is added to the binding flags.
			Intent startIntent = new Intent
			(
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
				null,    // URI (use default)
				getApplicationContext(),    // Context
				AudioCacheService.class
			);

			startService(startIntent);

			bindService
			(
				startIntent,
				cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
			);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			// Reached when still bound; the cache files are selected again as on connect.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11965_cache.dat");
		}

		// Register to receive intents from the cache service
		if (audioCacheReceiver == null)
		{
			// LocalBroadcastManager delivers only broadcasts sent inside this process, and each
			// receiver is created and registered once until onStop clears its field.
			IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Register to receive intents from the audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register to receive intents from SetRingtoneService
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register to receive intents from PlaylistManager
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	//================================================================================
	@Override
	public void onStop()
	{
		super.onStop();

		// The expandable playlist is written back unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Podcast11965_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelled first; the task checks isCancelled between rows, and onPostExecute skips the
		// redraw for a cancelled pass.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// After unbinding, both flags are cleared so the next onStart binds again; a started
		// service keeps playing.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter stops reading the cache before the reference is dropped below.
		PlaylistAdapter playListAdapter = (PlaylistAdapter)episodeList.getAdapter();
		if (playListAdapter != null) playListAdapter.setCacheSource(null);

		// Called while audioCacheService is still set, so it receives the bound instance, or null
		// when the cache service was never bound.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are found again on next use.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	//--------------------------------------------------------------------------------
	@Override
	protected void onToolbarSwatchReady(int color, int paletteIndex)
	{
		// -1 marks no colour and keeps the previous one.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//================================================================================
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Both playlist broadcasts follow one order: decide whether to hand the playlist to
			// the service using the old playlist, adopt the manager's playlist with repeat off and
			// the current shuffle mode, carry over the service's position, refresh the list, which
			// may autoplay, and rebuild the menu. A loaded playlist is saved back; an expanded one
			// was requested with SAVE_AFTER_EXPANDING and also stops the spinner.
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the playlist to the service only if it has none or the same one
				boolean playPlaylist = true;
				// Computed before playlist is replaced: the service gets the new playlist only if
				// it holds none or the same one as before, so another playlist that is playing is
				// not swapped out.
				if (audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Podcast11965_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					updateEpisodeAdapter();

					savePlaylist();

					if (playPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Try to expand
				expandPlaylist();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playPlaylist = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Podcast11965_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					updateEpisodeAdapter();

					if (playPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11965.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name becomes a PlaylistStatus through valueOf, which throws
				// IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
				// has an effect, stopping the spinner.
				String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// STATUS_CHANGE redraws every row, since the broadcast is not matched to a row here.
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update the rows when the cache state changes
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if
			(
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
			)
			{
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				// The cache service serves other screens too, so the toast appears only for a uri
				// in this playlist.
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null
					&& fromUri.length() > 0
					&& playlist != null
					&& playlist.indexOfUri(fromUri) != -1)
				{
					Toast.makeText
					(
						Podcast11965.this,
						R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				// Only the two cache files this screen opens trigger a fresh status pass and a
				// redraw.
				if (filename != null
					&& (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast11965_cache.dat")))
				{
					startCacheTask();

					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
				{
					Toast.makeText(Podcast11965.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	//================================================================================
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless the bound service is playing this playlist; state
		 * changes redraw rows, position changes move the seek bar and time text, and errors
		 * replace the status text.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts for other playlists
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

				// Update the rows if the state changes
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored while no seek bar is set.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (error != null)
				{
					showStatusText(error);
				}
			}
		}
	}

	/**
	 * Brings cache entries in line with files on disk and with the service's current item. It runs
	 * off the main thread, copies the playlist and service references at start and stops early
	 * when cancelled. It returns true if any entry changed, and onPostExecute then redraws the rows.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheStatusTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean result = false;
			AudioCacheService audioCacheService = Podcast11965.this.audioCacheService;
			AudioService audioService = Podcast11965.this.audioService;
			Playlist playlist = Podcast11965.this.playlist;

			if (playlist != null && audioCacheService != null)
			{
				// Both values are read once per pass; with storage unavailable every auto-saved
				// entry loses its flag and downloaded entries drop to NONE.
				boolean storageEnabled = StorageUtils.isStorageAvailable();
				boolean downloadingEnabled = StorageUtils.isDownloadQueueEnabled();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist the service's item does not belong here, so
					// AudioItem.empty() is compared against instead.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// Go through each audio file, making sure the cache status matches
					int e = playlist.size();
					for (int i = 0; i < e && !isCancelled(); ++i)
					{
						AudioItem audioFile = playlist.getItem(i);
						if (audioFile != null)
						{
							String fromUri = audioFile.uri;
							boolean isCurrentStream = audioFile.isSameAs(currentItem);

							// Example: an entry that is DOWNLOADED and not auto-saved becomes
							// auto-saved when storage is available and its file exists, and
							// becomes NONE when the file is gone. An auto-saved entry whose file
							// vanished loses the flag. Each of these changes sets result.
							if (audioCacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.autoSave)
								{
									if (!(storageEnabled && isCachedFileOnDisk(audioCacheService, cacheItem.fileName)))
									{
										// The saved file is gone, no longer keep it permanently
										audioCacheService.setAutoSave(fromUri, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageEnabled && isCachedFileOnDisk(audioCacheService, cacheItem.fileName))
									{
										// Mark it permanently saved
										audioCacheService.setAutoSave(fromUri, true);
									}
									else
									{
										// No longer downloaded
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}

								// The status read from cacheItem decides the rest: queued
								// downloads resume when the download queue is enabled and the item
								// is remote and not live, and an entry marked PLAYING or STREAMING
								// that is not the service's current item becomes STOPPED.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// Resume queued downloads
								if (downloadingEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (audioFile.isRemote() && !audioFile.type.isLiveStream())
									{
										audioCacheService.startDownload(audioFile.uri, false);
									}
								}
								else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentStream))
								{
									// Flagged as playing but not the current item
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// The service's current item gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it
							// unchanged.
							if (isCurrentPlaylist && isCurrentStream)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}
									result = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Don't attempt to download items since we don't know what is playing yet
					int e = playlist.size();
					for (int i = 0; i < e && !isCancelled(); ++i)
					{
						AudioItem audioFile = playlist.getItem(i);
						if (audioFile != null)
						{
							String fromUri = audioFile.uri;
							if (audioCacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								// Only the file checks from above run here; entries already
								// consistent are skipped with continue and leave result unchanged.
								if (cacheItem.autoSave)
								{
									if (storageEnabled && isCachedFileOnDisk(audioCacheService, cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setAutoSave(fromUri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageEnabled && isCachedFileOnDisk(audioCacheService, cacheItem.fileName))
									{
										// Mark it permanently saved
										audioCacheService.setAutoSave(fromUri, true);
									}
									else
									{
										// No longer downloaded
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
			}
			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the main thread; a cancelled pass or one with no changes leaves the rows as
			// they are.
			if (!isCancelled() && result && episodeList != null)
			{
				// Update the rows if any cache status changed
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
