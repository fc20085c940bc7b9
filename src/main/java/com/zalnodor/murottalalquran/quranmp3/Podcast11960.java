/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService. A second bound service, AudioCacheService, downloads remote tracks and tracks
 * their cached copies. The playlist comes from one of two places. When the track resources need
 * expanding, onCreate asks Podcast11960_PlaylistManager to load the saved JSON, and
 * PlaylistManagerReceiver later swaps in the result, pushes it to the service and rebinds the
 * adapter. Otherwise onCreate builds the playlist directly from resource arrays. onStart binds
 * both services and registers four local broadcast receivers, and onStop unbinds and unregisters
 * whatever is bound or registered. CacheSyncTask reconciles cache entries with files on disk and
 * with the track being played. Context-menu group ids link onCreateItemContextMenu to
 * onContextItemSelected, and pendingPermissionType/pendingPermissionItem carry a ringtone request
 * through the permission and settings round trips.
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

public class Podcast11960 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Returned as the analytics activity type and used, lowercased, by getAnalyticsEvent to build
	 * the event name.
	 */
	private static final String		ANALYTICS_PREFIX				= "Podcast";

	/**
	 * Keys in this activity's private preferences, written by saveListState on pause and before a
	 * refresh; restoreScrollPosition reads the list index back when the adapter is set up.
	 */
	private static final String		PREF_PLAYLIST_INDEX				= "listIndex";
	private static final String		PREF_PLAYER_STATE				= "playerState";
	private static final String		PREF_CURRENT_TRACK				= "currentTrack";

	/**
	 * Keys for onSaveInstanceState, read back under the same names in onCreate, so the track-info
	 * dialog text, a pending info load, the refresh spinner and the status text survive
	 * recreation. BUNDLE_GETTING_TRACK_INFO holds the AudioItem still being loaded, not a flag.
	 */
	private static final String		BUNDLE_LAST_BAD_HTML			= "LastBad7Html";
	private static final String		BUNDLE_SHOWING_TRACK_INFO		= "ShowingTrackInfo";
	private static final String		BUNDLE_GETTING_TRACK_INFO		= "GettingTrackInfo";
	private static final String		BUNDLE_TRACK_INFO_TITLE			= "TrackInfoTitle";
	private static final String		BUNDLE_TRACK_INFO_ALBUM			= "TrackInfoAlbum";
	private static final String		BUNDLE_TRACK_INFO_ARTIST		= "TrackInfoArtist";
	private static final String		BUNDLE_TRACK_INFO_YEAR			= "TrackInfoYear";
	private static final String		BUNDLE_TRACK_INFO_SHOUTCAST		= "TrackInfoShoutcast";
	private static final String		BUNDLE_TRACK_INFO_DESCRIPTION	= "TrackInfoDescription";
	private static final String		BUNDLE_TRACK_INFO_SCROLL_Y		= "TrackInfoScrollY";
	private static final String		BUNDLE_START_PROGRESS_SPINNER	= "StartProgressWhenActionReady";
	private static final String		BUNDLE_NEED_REFRESH			= "NeedRefreshAction";
	private static final String		BUNDLE_STATUS_TEXT				= "StatusText";
	private static final String		BUNDLE_PLAYLIST_IS_EXPANDABLE	= "PlaylistIsExpandable";

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. The progress
	 * dialog is shown first, and when the info load ends it is removed and replaced by the
	 * track-info dialog.
	 */
	private static final int		DIALOG_TRACK_INFO_ID			= 2;
	private static final int		DIALOG_PROGRESS_ID				= 3;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker	parentChecker			=
			new AndromoActivity.ParentChecker();
	/**
	 * Gates the download and download-and-play entries that onCreateItemContextMenu adds for
	 * remote tracks that are not yet cached.
	 */
	private static boolean				downloadEnabled			=
			true;

	/**
	 * -1 means not yet resolved. onCreate fills it from the theme, and share texts pass it to
	 * ActivityUtils.getAppName for the fallback line.
	 */
	int themeColor = -1;

	/**
	 * Last text written to the track title view by setTitleText. It is saved in the instance state
	 * and re-applied in onCreate.
	 */
	private String						statusText;

	/**
	 * Set from the binder's service reference when the connection arrives, and nulled in
	 * onDestroy. Most controls check it for null, because the connection is asynchronous.
	 */
	private AudioService				audioService;
	private AudioServiceReceiver		audioServiceReceiver;
	/**
	 * cacheBinding is set when bindService is called and cacheBound when the connection arrives.
	 * onStart binds only when both are false, and onStop clears both after unbinding.
	 */
	private boolean						cacheBound				= false;
	private boolean						cacheBinding			= false;
	private AudioCacheService			audioCacheService;
	private AudioCacheServiceReceiver	audioCacheReceiver;
	private	SetRingtoneReceiver			setRingtoneReceiver;
	private PlaylistManagerReceiver		playlistManagerReceiver;
	private LocalBroadcastManager		localBroadcastManager;

	/**
	 * The latest reconciliation task. startCacheSync replaces it on every call, and onStop cancels
	 * the one held here.
	 */
	private CacheSyncTask				cacheSyncTask;

	/**
	 * A ringtone request in flight: the sound type (1 ringtone, 2 notification, 3 alarm, matching
	 * the context menu groups) and the playlist index, with -1 meaning none. The type also serves
	 * as the runtime permission request code.
	 */
	private int							pendingPermissionType	= -1;
	private int							pendingPermissionItem	= -1;

	/**
	 * Read from PodcastPreferences' default play mode on every onStart.
	 */
	private PlayerType					playerType				=
			PlayerType.STREAM;

	/**
	 * Created once and reused by setRepeatMode, so quick taps on the repeat indicator replace the
	 * message instead of queuing a toast per tap.
	 */
	private Toast						toast					= null;

	/**
	 * Content of the track-info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View infoDialogView;

	/**
	 * Scroll offset of the track-info text. It is saved with the state, re-applied after layout in
	 * onPrepareDialog, and reset to 0 each time showTrackInfo opens a new dialog.
	 */
	int infoScrollY;

	/**
	 * Text shown by the track-info dialog, set by setTrackInfo. These fields are saved and
	 * restored with the instance state, so a recreated dialog can be refilled without loading
	 * again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info the progress dialog is loading; non-null means a load is pending. It is
	 * parcelled into the saved state, and onCreate uses its presence to treat an info load as in
	 * progress.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask infoLoadTask;

	/**
	 * URI of the last live stream whose details came back null or empty. isNewHtml uses it so the
	 * same stream is not fetched again, and it is kept across recreation in the saved state.
	 */
	volatile String lastBadHtml;

	private int flagsPrimary = -536870913;
	private int flagsSecondary = -536870913;

	/**
	 * Same pair of flags as for the cache service, for the audio service. playTrack and onStart
	 * set serviceBinding before calling bindService, and onStop clears both after unbinding.
	 */
	private boolean serviceBound		= false;
	private boolean serviceBinding		= false;

	/**
	 * True when the track resources must be expanded by Podcast11960_PlaylistManager. It decides
	 * whether onCreate loads through the manager or builds the playlist directly, and whether
	 * onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * Requests playing from track 0 once both the playlist and the service exist. Both the service
	 * connection and setupAdapter consume it, whichever first finds both present.
	 */
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Gate the ringtone, notification and alarm context actions (groups 1 to 3). While a flag is
	 * false, its group's click is consumed and does nothing.
	 */
	private boolean					ringtoneEnabled			= false;

	private boolean					notificationEnabled		= false;

	private boolean					alarmEnabled			= false;

	/**
	 * shareEnabled controls the per-track share entry in the context menu and its handler.
	 * shareMenuEnabled keeps the toolbar share action instead of removing it.
	 */
	private boolean					shareEnabled			= true;

	private boolean					shareMenuEnabled		= true;

	/**
	 * Blink phase. The next tick shows the time view when this is true and hides it when false,
	 * then flips the phase.
	 */
	private boolean					titleBlinkVisible		= false;
	/**
	 * Created during construction on the UI thread, so runnables posted from the info task
	 * listeners run there and can touch dialogs.
	 */
	private final Handler			handler					= new Handler();

	protected RecyclerView			recyclerView;

	protected LinearLayoutManager		layoutManager;

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int						displayRotation			= -1;

	/**
	 * The playlist this screen shows. It is replaced whole when the manager broadcasts a loaded or
	 * expanded list, and after the service connects it may be the very instance the service holds.
	 */
	private Playlist	playlist;

	/**
	 * Null while the menu has not been built or when the refresh action was removed.
	 * startRefreshSpinner then sets startProgressWhenReady instead, and onCreateOptionsMenu starts
	 * the spinner once the item exists.
	 */
	private MenuItem				refreshMenuItem;
	private boolean					startProgressWhenReady;
	private boolean					needRefreshAction;
	boolean							showingTrackInfo;

	private SeekBar					seekBar;
	private PlaylistSource	cacheListener;
	private TextView				timeCurrentView;
	private TextView				trackTitleView;
	private int						toolbarColor;
	/**
	 * Index from the AutoPlayTrack launch extra, with -1 for none. It is played once the service
	 * and the playlist are both available, then reset to -1 so it plays only once.
	 */
	private int							autoPlayTrack	= -1;

	/**
	 * On connect, the service's playlist is adopted if it is the same playlist, so the current
	 * index and state follow what is playing. If the service has no playlist or an empty one, it
	 * is given this screen's playlist instead. Cache sync and any pending autoplay then run.
	 */
	private ServiceConnection	audioServiceConnection	=
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name,
					IBinder service)
				{
					audioService		=
							(AudioService) ((ServiceBinder) service).serviceReference.get();
					serviceBound		= true;

					if (playlist != null && audioService != null)
					{
						Playlist	servicePlaylist		=
								audioService.getPlaylist();

						// An empty or missing service playlist means nothing is loaded there, so
						// this screen's playlist is handed over. A different, non-empty playlist
						// already in the service is left as it is.
						if (servicePlaylist != null && servicePlaylist.size() != 0)
						{
							// Same playlist already in the service: its instance replaces ours and
							// is given to the adapter, so rows show the service's current track
							// and state.
							if (playlist.isSamePlaylist(servicePlaylist))
							{
								playlist	= servicePlaylist;
								audioService.playerType		= 2;
								audioService.setActive(true);

								PlaylistAdapter		adapter		=
										(PlaylistAdapter) recyclerView
												.getAdapter();

								if (adapter != null)
								{
									adapter.setPlaylist(
										servicePlaylist);
								}
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.playerType		= 2;
							audioService.setActive(true);
						}
						// Sync now that the service, and with it the playing track, is known; the
						// task redraws rows when it changed a status.
						startCacheSync();
						// An explicit track from the launch intent wins over the generic pending
						// flag. Both are cleared here, so setupAdapter cannot start the same
						// playback a second time.
						if (autoPlayTrack >= 0)
						{
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						}
						else if (autoPlayPending)
						{
							playTrack(0);
							autoPlayPending = false;
						}
					}
					// Rebuild the menu so goto_current_track's visibility reflects the service's
					// playlist, which onPrepareOptionsMenu checks.
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					serviceBound		= false;
				}
			};

	/**
	 * On connect, the service is pointed at its cache files. The audio service is marked active
	 * again if it plays this playlist, the adapter gets the cache so rows can show download
	 * status, and cache sync reconciles the entries.
	 */
	private ServiceConnection	cacheServiceConnection	=
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name,
					IBinder service)
				{
					audioCacheService		=
							(AudioCacheService) ((ServiceBinder) service)
									.serviceReference.get();
					cacheBound			= true;
					// switchFile comes before preloadFile. onStart repeats the same pair of calls
					// when the service is still bound from before.
					audioCacheService.switchFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast11960_cache.dat");
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setActive(true);
					}
					PlaylistAdapter	adapter		=
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setCacheSource(audioCacheService);
					}
					startCacheSync();
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					// The cache reference the adapter holds is dropped as well, so rows stop
					// querying a service that has gone away.
					cacheBound			= false;
					cacheListener		= null;

					PlaylistAdapter	adapter		=
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setCacheSource((PlaylistSource) null);
					}
				}
			};

	// toggles the current time text between visible and invisible
	private BlinkTimer				titleBlinker			=
			new BlinkTimer(new Runnable()
			{
				@Override
				public void run()
				{
					// Does nothing until setCurrentTimeText has looked up and cached the time
					// view.
					if (timeCurrentView != null)
					{
						if (titleBlinkVisible)
						{
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						else
						{
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						titleBlinkVisible = !titleBlinkVisible;
					}
				}
			});

	/**
	 * Copies the service position into the seek bar and the time text, and reposts itself every
	 * second while the service is playing. Once playback stops it no longer reschedules, so it has
	 * to be posted again to resume.
	 */
	private	Runnable	progressUpdater			=
			new Runnable()
			{
				@Override
				public void run()
				{
					if (audioService != null && seekBar != null)
					{
						int		pos		= audioService.getPosition();

						// -1 means the service has no position. The bar still receives -1, but the
						// text shows 0:00.
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.formatTime(pos));
						}
						else
						{
							seekBar.setProgress(pos);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater,
								1000L);
						}
					}
				}
			};

	// create pending intent for playing an item with the player
	static PendingIntent createPlayPendingIntent(Context context,
		Playlist playlist, int index, String title,
		int requestCode)
	{
		// Flags 0 means a PendingIntent for an equal intent and the same request code is returned
		// as it is, so callers pass a fresh RequestCodes.next() value.
		return PendingIntent.getService(context, requestCode,
			createPlayIntent(context, playlist, index, title),
			0);
	}

	// create an intent for playing an item with the player
	private static Intent createPlayIntent(Context context,
		Playlist playlist, int index, String title)
	{
		// Builds a PLAY command for AudioService carrying the track index, player type 2, the
		// playlist id and the manager's action prefix, plus a nested PendingIntent that loads the
		// saved playlist file.
		Intent		intent		=
				new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
						AudioService.class);

		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

		// Without a playlist, no playlist id extra is sent.
		if (playlist != null)
		{
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID",
				playlist.id);
		}

		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast11960_PlaylistManager.getActionPrefix());
		// The title extra is added only when it is non-empty.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}

		// The second phase is a manager intent that loads "Podcast11960_playlist.json". It is
		// wrapped as a PendingIntent with its own request code and carried inside the play intent.
		Intent	i		=
				Podcast11960_PlaylistManager.createLoadIntent(context,
					"Podcast11960_playlist.json");

		PendingIntent phase2Intent		=
				PendingIntent.getService(context,
					RequestCodes.next(), i, 0);

		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
			phase2Intent);

		return intent;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_PREFIX;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11960_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the "listening to" text for a track. It is the title, then artist, album and date in
	 * parentheses when any are present, then a space and the URI; a track without a title gets
	 * just the URI. E.g. title T, artist A, album B, no date gives "T (A, B) u" for URI u, and
	 * title T with only a date gives "T (<short date>) u". A null track yields the template with
	 * an empty argument.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String	playingTitle		= "";

		if (track != null)
		{
			playingTitle		= track.title;
			if (playingTitle != null && playingTitle.length() > 0)
			{
				String	playingArtist		= track.artist;
				String	playingAlbum		= track.album;
				String	playingYear		= track.date;
				boolean	haveArtist		=
						playingArtist != null && playingArtist.length() > 0;
				boolean	haveAlbum		=
						playingAlbum != null && playingAlbum.length() > 0;
				boolean	haveYear		=
						playingYear != null && playingYear.length() > 0;

				// Opens the parenthesis only when at least one of the three parts is present, so a
				// bare title is followed directly by the URI.
				if (haveArtist || haveAlbum || haveYear)
				{
					playingTitle		+= " (";

					if (haveArtist)
					{
						playingTitle		+= playingArtist;
						if (haveAlbum)
						{
							playingTitle		+= ", " + playingAlbum;
						}
						if (haveYear)
						{
							// The date field is parsed and formatted as a date with abbreviated
							// names for the current locale.
							Date	date		=
									DateParser.parse(playingYear);
							playingTitle		+=
								", "
										+ DateUtils.formatDateTime(
											Podcast11960.this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum)
					{
						playingTitle		+= playingAlbum;
						if (haveYear)
						{
							Date	date		=
									DateParser.parse(playingYear);
							playingTitle		+=
								", "
										+ DateUtils.formatDateTime(
											Podcast11960.this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (haveYear)
						{
							Date	date		=
									DateParser.parse(playingYear);
							playingTitle		+=
								DateUtils
										.formatDateTime(Podcast11960.this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					playingTitle		+= ")";
				}
				// The title is non-empty on this branch, so the space always separates it from the
				// URI.
				if (playingTitle.length() > 0)
				{
					playingTitle		+= " ";
				}
				playingTitle		+= track.uri;
			}
			else
			{
				// No title: fall back to the URI, or an empty string when the URI is also null or
				// empty.
				playingTitle		= track.uri;
				if (playingTitle == null || playingTitle.length() <= 0)
				{
					playingTitle		= "";
				}
				else
				{
					playingTitle		= track.uri;
				}
			}
		}

		return getString(R.string.listening_to, playingTitle);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Sets up the list and decides where the playlist comes from. After recreation it also
	 * restores the dialog and spinner state. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager		=
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11960_activity_title);

		recyclerView				=
				(RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter content does not change the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager				=
				new LinearLayoutManager(Podcast11960.this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ActivityUtils.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restoring after recreation: the info dialog text, the pending info item, the last failed
		// stream, the status text and the spinner, refresh and expandable flags come back.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A pending item means the progress dialog was loading when the old instance was
			// destroyed.
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			startProgressWhenReady		=
				savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_SPINNER);
			needRefreshAction =
				savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
			playlistExpandable =
				savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent	intent		= getIntent();
		// Only a fresh launch reads the autoplay extra, so a rotation does not replay the track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack",
						-1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, this decides how to obtain the playlist.
		// Otherwise the activity waits for the manager's broadcast.
		if (!Podcast11960_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11960_track_types,
				R.array.Podcast11960_track_files);

			if (playlistExpandable == true)
			{
				needRefreshAction = true;
				// A saved playlist is accepted up to one day old: 60 * 60 * 24 * 1000 = 86,400,000
				// ms, the same value onRestart passes.
				long maxAge = 60 * 60 * 24 * 1000;
				if (showingTrackInfo || gettingTrackInfo)
				{
					// a track info dialog is pending, so load without an age limit
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			}
			else
			{
				// Resources that do not need expanding build the playlist in place from the four
				// resource arrays, with manual expansion, repeat off and the episode screen as the
				// detail class. The list is shown immediately.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.playlistId =
						"Podcast11960/podcast_playlist_18";
				Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Podcast11960_track_files,
					R.array.Podcast11960_track_titles, R.array.Podcast11960_track_descriptions,
					R.array.Podcast11960_track_types);
				loaded.expandMode = Playlist.ExpandMode.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11960_Episode";

				playlist = loaded.build();
				setupAdapter();
			}
		}
		else
		{
			// The manager is already loading. On a fresh launch expandability is recomputed; after
			// recreation the restored flags stand. The adapter is set up when PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED arrives.
			if (savedInstanceState == null)
			{
				playlistExpandable				=
						Playlist.isExpandable(this, R.array.Podcast11960_track_types,
							R.array.Podcast11960_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner starts now, or is deferred until the menu exists, through
			// startProgressWhenReady.
			if (Podcast11960_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout	adHolder		=
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adHolder);

		// The default display may be null, in which case displayRotation stays -1.
		Display defaultDisplay =  ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater	inflater		= getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share becomes an always-visible action with the share icon; when disabled, it is removed
		// from the menu entirely.
		if (shareMenuEnabled == true)
		{
			MenuItem	shareItem		= menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
						.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. A spinner requested
		// before the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem =
					menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns true for items handled here. Anything left unhandled falls through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean	handled		= false;
		int id = item.getItemId();
		Intent intent = null;

		switch (id)
		{
			case R.id.preferences:
				{
					handled = true;
					intent =
						new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					break;
				}

			// Opens the episode screen for the playing track, but only when the service plays this
			// same playlist and it has a current index; otherwise a toast says there is no current
			// track.
			case R.id.goto_current_track:
				handled = true;
				{
					boolean	ok		= false;
					if (playlist != null && audioService != null)
					{
						// Same test as onPrepareOptionsMenu, so the item opens a track whenever it
						// is visible.
						boolean	ourPlaylistIsCurrent		=
								playlist.isSamePlaylist(audioService.getPlaylist());
						int			trackIdx		=
								playlist.getCurrentIndex();

						if (ourPlaylistIsCurrent && trackIdx != -1)
						{
							intent =
									new Intent(this,
										Podcast11960_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX",
								trackIdx);
							// Only the index travels in the intent; the episode screen gets the
							// playlist through the manager's static current playlist, which must
							// be set before the start.
							Podcast11960_PlaylistManager.setCurrentPlaylist(playlist);
							startActivity(intent);
							ok = true;
						}
					}
					if (!ok)
					{
						Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					}
					break;
				}

			// The scroll row is saved first, because the list is rebuilt when the expanded
			// playlist arrives and setupAdapter scrolls back to the saved row.
			case R.id.refresh:
				handled = true;
				saveListState();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode	shuffleMode		=
							Playlist.ShuffleMode.SEQUENTIAL;
					break;
				}

			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode	shuffleMode		=
							Playlist.ShuffleMode.SHUFFLE;
					break;
				}

			// Repeat items count as handled only when a playlist exists; without one the
			// superclass sees them.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			// Stop is requested with startService and the service's own stop action, and only
			// while the service is connected.
			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					intent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				break;

			// The share text prefers the service's live now-playing text plus the current item's
			// URI. It falls back to this playlist's current track, then to a generic line with the
			// app name.
			case R.id.share:
				{
					handled = true;
					String	playingTitle		= "";
					if (audioService != null && audioService.isActive() == true)
					{
						String	trackTitle		= audioService.getNowPlayingText();
						// The no_track placeholder is not shared, but the current item's URI can
						// still be appended below.
						if (trackTitle != null &&
								trackTitle.length() > 0 &&
								!trackTitle
										.equals(getString(R.string.no_track)))
						{
							playingTitle			=
									getString(R.string.listening_to, trackTitle);
						}
						AudioItem		currentTrack			=
								audioService.getCurrentItem();

						if (currentTrack != null)
						{
							if (playingTitle.length() > 0)
							{
								playingTitle		+= " ";
							}
							playingTitle		+=
									currentTrack.uri;
						}
					}
					else if (playlist != null &&
							playlist.getCurrentIndex() != -1)
					{
						playingTitle			=
								buildNowPlayingText(playlist.getCurrentItem());
					}

					// Nothing to share from either source: use the listening_to template with the
					// app name.
					if (playingTitle.length() == 0)
					{
						playingTitle			=
								getString(R.string.listening_to,
									ActivityUtils.getAppName(this, themeColor));
					}

					intent =
							new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, playingTitle);
					startActivity(intent);
					break;
				}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service only when it plays this playlist. Otherwise
				// only the local cursor moves, and the rows are redrawn to show the new current
				// track.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Applies the mode to the service and to this playlist, then stores its enum name under
	 * REPEAT_MODE in a shared preferences file. When logMessage is non-empty it is shown in the
	 * reused toast. commit writes to disk before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String logMessage)
	{

		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences	prefs		=
				getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor	editor		= prefs.edit();
			if (editor != null)
			{
				String	repeatModeName		=
						repeatMode.name();

				editor.putString("REPEAT_MODE", repeatModeName);

				editor.commit();
			}
		}
		if (logMessage != null && logMessage.length() > 0)
		{
			if (logMessage != null && logMessage.length() > 0)
			{
				// The toast is created lazily with empty text and then re-texted on each call, so
				// a new message replaces the one on screen.
				if (toast == null)
				{
					toast		=
							Toast.makeText(Podcast11960.this, "",
								Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(logMessage);
					toast.show();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Hides goto_current_track unless the service plays this playlist and the playlist has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean ourPlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIdx = playlist.getCurrentIndex();
				visible = ourPlaylistIsCurrent && trackIdx != -1;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog	dialog;

		switch (id)
		{
			// The info dialog's view is inflated once and kept in infoDialogView, and
			// onPrepareDialog refills it each time. OK and cancel clear showingTrackInfo, so
			// onPrepareDialog and the saved state stop treating the dialog as shown.
			case DIALOG_TRACK_INFO_ID:
				{
					infoDialogView =
							LayoutInflater.from(this)
									.inflate(R.layout.audio_track_info, null);

					dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setView(infoDialogView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface di,
									int which)
								{
									showingTrackInfo		= false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface di)
								{
									showingTrackInfo		= false;
								}
							})
							.create();
					break;
				}

			// The progress dialog only spins; onPrepareDialog starts the actual load. Cancelling
			// it cancels the task, forgets the pending item and removes the dialog, so the next
			// showDialog builds and prepares a fresh one.
			case DIALOG_PROGRESS_ID:
				{
					ProgressDialog	pDialog			=
							new ProgressDialog(this);
					dialog = pDialog;
					pDialog.setMessage(getString(R.string.getting_track_info));
					pDialog.setIndeterminate(true);
					pDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface di)
								{
									if (infoLoadTask != null)
									{
										infoLoadTask.cancel(true);
										infoLoadTask = null;
										pendingTrackInfoItem = null;
										removeDialog(DIALOG_PROGRESS_ID);
									}
								}
							});
					break;
				}

			default:
				dialog = super
						.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Refills the info dialog only while showingTrackInfo is set. The title always shows,
		// falling back to track_has_no_title. Artist, album, year, stream details and description
		// each hide their heading, divider line and text together when empty, so no blank section
		// remains.
		if (id == DIALOG_TRACK_INFO_ID)
		{
			if (showingTrackInfo && infoDialogView != null)
			{
				TextView	view;
				View hView;
				View lView;

				view =
						(TextView) infoDialogView
								.findViewById(R.id.title_text);
				if (view != null)
				{
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0)
					{
						view.setText(trackInfoTitle);
					}
					else
					{
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				hView = infoDialogView.findViewById(R.id.artist_heading);
				lView = infoDialogView.findViewById(R.id.artist_line);
				view =
						(TextView) infoDialogView
								.findViewById(R.id.artist_text);
				// setTrackInfo always sets artist, album and year to empty strings, so after a
				// load these three sections are hidden.
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
				{
					if (hView != null)
					{
						hView.setVisibility(View.VISIBLE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hView != null)
					{
						hView.setVisibility(View.GONE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				hView = infoDialogView.findViewById(R.id.album_heading);
				lView = infoDialogView.findViewById(R.id.album_line);
				view =
						(TextView) infoDialogView
								.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
				{
					if (hView != null)
					{
						hView.setVisibility(View.VISIBLE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hView != null)
					{
						hView.setVisibility(View.GONE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				hView = infoDialogView.findViewById(R.id.year_heading);
				lView = infoDialogView.findViewById(R.id.year_line);
				view =
						(TextView) infoDialogView
								.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (hView != null)
					{
						hView.setVisibility(View.VISIBLE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hView != null)
					{
						hView.setVisibility(View.GONE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				hView =
						infoDialogView
								.findViewById(R.id.shoutcast_heading);
				lView =
						infoDialogView.findViewById(R.id.shoutcast_line);
				view =
						(TextView) infoDialogView
								.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
				{
					if (hView != null)
					{
						hView.setVisibility(View.VISIBLE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hView != null)
					{
						hView.setVisibility(View.GONE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				hView =
						infoDialogView
								.findViewById(R.id.description_heading);
				lView =
						infoDialogView
								.findViewById(R.id.description_line);
				view =
						(TextView) infoDialogView
								.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
				{
					if (hView != null)
					{
						hView.setVisibility(View.VISIBLE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						// The scroll offset is restored in a post that runs after the text has
						// been laid out. Scrolling before the content height is known would be
						// clamped to 0.
						final ScrollView	scrollView		=
								(ScrollView) infoDialogView
										.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView
										.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (hView != null)
					{
						hView.setVisibility(View.GONE);
					}
					if (lView != null)
					{
						lView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS_ID)
		{
			// Opening the progress dialog starts the track-info load. Live streams use
			// StreamInfoTask, assets use AssetInfoTask and everything else uses
			// MetadataTask.
			final AudioItem viewingTrack = pendingTrackInfoItem;

			if (viewingTrack != null)
			{
				// Live streams fetch their current details over the network. A URI that came back
				// empty last time skips the fetch and shows the info dialog with empty details
				// straight away.
				if (viewingTrack.type.isLiveStream())
				{
					if (isNewHtml(viewingTrack.uri))
					{
						pendingTrackInfoItem = viewingTrack;

						TrackInfoTask.Listener listener =
								new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(ShoutcastInfo details)
							{
								// Compared by reference with the shared empty instance. A null or
								// empty result records the URI so the next request for it skips
								// the network.
								if (details == null || details == ShoutcastInfo.empty())
								{
									lastBadHtml = viewingTrack.uri;
								}
								showTrackInfo(viewingTrack, details);
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						infoLoadTask = task;
						// Returns right away; showTrackInfo removes this progress dialog when the
						// listener fires.
						task.execute(new String[] { viewingTrack.uri });
						return;
					}

					// this stream's info could not be loaded before
					showTrackInfo(viewingTrack, ShoutcastInfo.empty());
					return;
				}

				// Non-stream tracks use one listener that just shows whatever the task returns.
				pendingTrackInfoItem = viewingTrack;

				TrackInfoTask.Listener listener =
						new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(ShoutcastInfo details)
					{
						showTrackInfo(viewingTrack, details);
					}
				};

				// Assets are opened through the AssetManager, relative to the playlist folder when
				// one is set. E.g. folder "audio" and uri "1.mp3" open "audio/1.mp3"; with a null
				// or empty folder the URI is used as the path.
				if (viewingTrack.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoLoadTask = task;
					try
					{
						String uri = viewingTrack.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened still produces the info dialog, built
						// from the track's own title and description. The dialog swap is posted so
						// it runs after this onPrepareDialog call returns.
						e.printStackTrace();
						infoLoadTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_PROGRESS_ID);
									setTrackInfo(viewingTrack, ShoutcastInfo.empty());
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_ID);
								}
							});
						}
						return;
					}
				}

				MetadataTask task = new MetadataTask(listener);
				infoLoadTask = task;
				task.execute(new String[] { viewingTrack.uri });
				return;
			}

			// Nothing to load, e.g. the pending item was cleared: the progress dialog is closed on
			// a later pass of the UI loop.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS_ID);
					}
				});
			}
		}
	}

	/**
	 * Called by the task listeners. It clears the load state at once and posts the dialog swap to
	 * the UI handler. The posted step removes the progress dialog, fills the info fields, resets
	 * the scroll offset and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo details)
	{
		infoLoadTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_ID);
					setTrackInfo(track, details);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields from a track and optional stream details. With real details, the title
	 * gets the stream's current song as a separate paragraph, and the stream section becomes five
	 * lines: online or offline, current and unique listeners, peak, maximum and bitrate. Artist,
	 * album and year are always cleared; the description comes from the track.
	 */
	private void setTrackInfo(AudioItem track, ShoutcastInfo details)
	{
		String shoutcastInfo;
		// ShoutcastInfo.empty() is compared by reference, as in the listener above.
		if (details != null && details != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// E.g. track title "R" and song "S" give "R", two line separators, then "S"; an empty
			// song title leaves just "R".
			trackInfoTitle = details.getSongTitle().length() > 0
					? track.title + lineSeparator + lineSeparator + details.getSongTitle()
					: track.title;
			// A status of 0 reads as offline and any other value as online.
			shoutcastInfo = new StringBuilder()
					.append(getString(details.status != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(details.currentListeners), Integer.valueOf(details.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(details.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(details.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(details.bitrate))).toString();
		}
		else
		{
			// Without details the stream section is empty, so onPrepareDialog hides it.
			trackInfoTitle = track.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * False for a null URI and for the URI recorded in lastBadHtml; true otherwise.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && uri.equals(lastBadHtml) == false;
	}

	/**
	 * Records the text for the saved state and writes it to the track title view. The view is
	 * looked up lazily, because playTrack and onStop reset the cached reference to null.
	 */
	private void setTitleText(final String title)
	{
		statusText =
				title;

		if (trackTitleView == null)
		{
			trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The time view is looked up once and cached here; the blinker uses the same field.
	 */
	private void setCurrentTimeText(final String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView =
					(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means no swatch colour was found, so the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int smcHeaderColor, int smcFooterTextColor)
	{
		if (smcHeaderColor != -1)
		{
			toolbarColor = smcHeaderColor;
		}
	}

	/**
	 * The group id selects the action and the item id carries the track index, both set in
	 * onCreateItemContextMenu. Known groups consume the click even when their conditions fail;
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();

		// -1 is not a track index, so such items go straight to the superclass.
		if (index != -1)
		{
			Intent intent = null;
			boolean logEvent = false;
			switch (item.getGroupId())
			{
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
				// WRITE_SETTINGS an explanation is shown first, and the request resumes in
				// onActivityResult.
				case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

				case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

				case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

				// Shares the selected track with buildNowPlayingText, not the playing track. The
				// empty-text fallback mirrors the toolbar share.
				case 4:
				{
					if (shareEnabled)
					{
						if (playlist != null)
						{
							final AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								String shareText = buildNowPlayingText(track);

								if (shareText.length() == 0)
								{
									shareText =
											getString(R.string.listening_to,
													ActivityUtils.getAppName(this, themeColor));
								}
								intent =
										new Intent(
												Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent
										.putExtra(
												Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				// Group 6 stores the track and shows the progress dialog, whose onPrepareDialog
				// starts the info load for it.
				case 6:
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						pendingTrackInfoItem = track;
						showDialog(DIALOG_PROGRESS_ID);
					}
				}
				break;

				// Download and then play applies only to remote tracks that are not live streams.
				// The play PendingIntent gets a fresh request code, so it is not merged with
				// another track's. A bound cache service is called directly; otherwise a DOWNLOAD
				// intent with the same data starts the service.
				case 11:
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(index);
					if (track != null &&
							track.isRemote() == true &&
							track.type.isLiveStream() == false)
					{
						int requestCode =
								RequestCodes.next();
						PendingIntent playPendingIntent =
								createPlayPendingIntent(this, playlist, index, track.title,
									requestCode);
						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								// queue audio for caching
								audioCacheService.startDownloadWithOptions(track.uri,
									false, true, playPendingIntent);
							}
							else
							{
								intent =
										new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
									track.uri);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY",
									true);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT",
									playPendingIntent);

								startService(intent);
							}
							logEvent = true;
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

				// Download only, under the same conditions as group 11, with autoplay off and no
				// play intent.
				case 12:
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(index);
					if (track != null &&
							track.isRemote() == true &&
							track.type.isLiveStream() == false)
					{
						if (audioCacheService != null)
						{
							// queue audio for caching
							audioCacheService.startDownload(track.uri,
								false);
						}
						else
						{
							intent =
									new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
								track.uri);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
				break;

				// Cancelling needs the bound cache service; while it is unbound the click does
				// nothing.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
				}
				break;

				case 14:
				case 15:
				// stream or play cached file
				playTrack(index);
				logEvent = true;
				break;

				case 16:
				// pause
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					// Pause and stop act only on the track the service is playing from this
					// playlist; the service is marked active for player type 2 first.
					audioService.playerType = 2;
					audioService.setActive(true);

					intent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				break;

				case 17:
				// stop
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);

					intent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				break;

				// Rewind. For the playing track the service seeks to 0 and the cache entry is
				// reset with setCacheSize(uri, 0); for any other track only that reset happens,
				// and only with the cache bound. Rows are redrawn when something changed.
				case 18:
				{
					boolean doScrollUpdate = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							// start playing at 0
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setCacheSize(
										playlist.getUri(index), 0);
							}
							doScrollUpdate = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setCacheSize(
									playlist.getUri(index), 0);
							doScrollUpdate = true;
						}

						if (doScrollUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				// Deletes the cached copy, through the bound service or, when unbound, through a
				// DELETE intent that starts it.
				case 19:
				{
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(track.uri);
							}
							else
							{
								intent =
										new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
												null, getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
									track.uri);
								startService(intent);
							}
						}
					}
				}
				break;

				default:
				return super.onContextItemSelected(item);
			}

			if (logEvent)
			{
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True only when the cache service maps the given name to a path that exists on disk. A null
	 * service or a null or empty name gives false.
	 */
	private boolean hasCachedFile(AudioCacheService audioCacheService, String sourceUri)
	{
		boolean has = false;

		if (audioCacheService != null &&
				sourceUri != null &&
				sourceUri.length() > 0)
		{
			String cachePath =
					audioCacheService.getFilePath(sourceUri);
			File f = new File(cachePath);

			has = f.exists();
		}

		return has;
	}

	/**
	 * False only when the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
	 * having phone service. setAsSound refuses ringtones on devices without phone service.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * setAsSound requires the external storage state to be exactly MEDIA_MOUNTED; read-only mounts
	 * do not count.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Second gate after WRITE_SETTINGS: the file needs WRITE_EXTERNAL_STORAGE. Without it the
	 * runtime permission is requested with the sound type as request code, so
	 * onRequestPermissionsResult can map 1, 2 or 3 back to a RingtoneManager type. With it,
	 * setAsSound runs at once and the pending request is cleared.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission to save the file.
			if (ActivityCompat.shouldShowRequestPermissionRationale
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener	dialogClickListener		=
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// OK requests the permission, with the pending type doubling as the
							// request code; any other button drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions
								(Podcast11960.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							// permission was not granted
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelClickListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// permission was not granted
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				// Show an explanation to the user; the permission is requested
				// again once the user has seen it.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						dialogClickListener, cancelClickListener);
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}

			return;
		}
		else
		{
			// Maps the context-menu group to the RingtoneManager type; an unknown type does
			// nothing but still clears the pending request.
			switch (type)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Each call stores a new task in the field and starts it; onStop cancels only the one stored
	 * last.
	 */
	private void startCacheSync()
	{
		this.cacheSyncTask = new CacheSyncTask();
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Asks the manager service to expand the playlist again from the four resource arrays and save
	 * it to "Podcast11960_playlist.json" afterwards. The result comes back as PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist()
	{
		Intent intent =
				new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.action.EXPAND",
						null, this.getApplicationContext(),
						Podcast11960_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.playlistId =
				"Podcast11960/podcast_playlist_18";
		pe.expandMode = Playlist.ExpandMode.MANUAL;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11960_Episode";
		// The manager's static current playlist is set first to a playlist with this screen's id,
		// modes and episode class, before the EXPAND intent is started.
		Podcast11960_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast11960_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast11960_track_titles);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast11960_track_descriptions);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast11960_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
			"Podcast11960_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or in onStop.
		startRefreshSpinner();
	}

	/**
	 * Moves the playlist cursor, then asks the service to play the track at index. Nothing is sent
	 * when the adapter has no item there or the service is not connected.
	 */
	private void playTrack(int index)
	{
		AudioItem item = null;
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
				if (audioCacheService != null)
				{
					int startAt = audioCacheService.getCacheIndex(item.uri);
					// A negative cache index means no stored position, so no SEEK_TO extra is sent
					// and playback starts from the beginning.
					if (startAt >= 0)
					{
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", startAt);
					}
				}
				startService(intent);
				// The title view is dropped so the next setTitleText looks it up again.
				trackTitleView = null;
				// If the service is connected but not marked bound, it is bound again with the
				// same play intent.
				if (!serviceBound)
				{
					serviceBinding		= true;
					bindService(
						intent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream and,
	 * for ringtones, phone service. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
	 * reports back through broadcasts.
	 */
	private void setAsSound(int index, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(index))
				{
					track = playlist.getItem(index);
				}

				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// The folder is passed along so the service can locate the track relative
						// to the playlist folder, as the asset path is built in onPrepareDialog.
						Intent i =
								new Intent(this, SetRingtoneService.class);
						i.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
						i.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						i.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE",
								soundType);

						startService(i);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws, so callers must
	 * pass one of the three types.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameResource;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResource = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResource = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameResource = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " +
						String.valueOf(soundType));
		}

		return getString(nameResource);
	}

	/**
	 * The manager service saves whatever is in its static current playlist, so that slot is set to
	 * this playlist just before the SAVE intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent =
				new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.action.SAVE",
						null, this,
						Podcast11960_PlaylistManager.class);
		intent.putExtra(
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
			"Podcast11960_playlist.json");

		Podcast11960_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with 0 when no row is fully visible, plus the playlist's
	 * state name and current index. commit writes to disk before returning.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisible =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, e.g. an empty list or a row taller than
			// the screen.
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_PLAYLIST_INDEX, firstVisible);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE,
							playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK,
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Returning to an expandable playlist: an EXPANDED status starts a fresh expand, and a SAVED
	 * status reloads the file if it is under a day old (86,400,000 ms). Other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11960_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Cancels any info load, so its listener cannot post a dialog swap to a destroyed activity.
	 * The audio service reference is dropped before the superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingTrackInfoItem = null;

		// free Audio service
		audioService=null;

		super.onDestroy();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reloads the content ad into the same holder onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist with this one. It does not check
	 * that anything is actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The scroll offset is saved only while the info dialog is showing; otherwise onCreate reads
	 * the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending load is written; onCreate treats a missing entry as no load in progress.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO,
			showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null)
		{
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_SPINNER, startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the receivers. Each step is skipped while its service is
	 * already bound or binding, or its receiver already registered, so onStart and onStop stay
	 * paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
		// adopts or supplies the playlist.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;

			Intent intent =
					new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this,
							AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		if (cacheBound == false && cacheBinding == false)
		{
			cacheBinding = true;

			Intent intent =
					new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT raises the cache service's priority to that of this activity while
			// bound.
			bindService(intent, cacheServiceConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Already bound: the cache files are reselected directly, as the connection callback
			// does.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11960_cache.dat");
		}
		// Cache broadcasts cover status changes, finished, existing and deleted downloads, loaded
		// cache files, cancellations and errors.
		if (audioCacheReceiver == null)
		{
			IntentFilter	iFilter		=
					new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			iFilter
					.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");

			iFilter
					.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");

			iFilter
					.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");

			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			iFilter
					.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");

			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");

			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver =
					new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					audioCacheReceiver, iFilter);
			}
		}

		// Audio service broadcasts cover state, now-playing text, position, track changes and
		// errors; the receiver drops them unless the service plays this playlist.
		if (audioServiceReceiver == null)
		{
			IntentFilter	iFilter		=
					new IntentFilter(
							"com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			iFilter
					.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter
					.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
					iFilter);
			}
		}

		// Results from SetRingtoneService: the sound was set, or an error occurred.
		if (setRingtoneReceiver == null)
		{
			IntentFilter	iFilter		=
					new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
			}
		}

		// Playlist manager results for this screen's action prefix: loaded, not loaded, saved,
		// expanded or error.
		if (playlistManagerReceiver == null)
		{
			IntentFilter	iFilter		=
					new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
	}

	/**
	 * Tears down in order: save the expandable playlist unless a save is already running, cancel
	 * cache sync, unbind audio, detach the adapter from the cache, request a cache save, unbind
	 * the cache, unregister every receiver, then drop cached views and the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// isSaving prevents stacking a second SAVE on one the manager is still running.
		if (playlistExpandable == true &&
				Podcast11960_PlaylistManager.isSaving(this) == false)
		{
			savePlaylist();
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter must stop reading the cache before the service reference is cleared below.
		PlaylistAdapter	adapter		=
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource((PlaylistSource) null);
		}

		// Runs before audioCacheService is set to null below, so the save request still has the
		// service reference.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound				= false;
			cacheBinding			= false;
			audioCacheService					= null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so setTitleText and the seek updates look them up afresh after
		// a restart.
		trackTitleView	= null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * From API 23, WRITE_SETTINGS is a special permission the user grants in system settings; on
	 * older versions it is treated as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean okay = false;

		if (Build.VERSION.SDK_INT >= 23)
		{
			okay = Settings.System.canWrite(Podcast11960.this);
		}
		else
		{
			okay = true;
		}

		return okay;
	}

	/**
	 * Records the request, then explains it before opening the system write-settings screen for
	 * this package with request code 50. onActivityResult resumes the request from there.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionItem = index;

		{
			DialogInterface.OnClickListener dialogClickListener =
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						// The package URI opens the settings page for this app directly instead of
						// the full list.
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(intent, 50);
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						// permission was not granted
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			};

			DialogInterface.OnCancelListener cancelClickListener =
					new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// permission was not granted
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			};

			// Show an explanation to the user; the settings screen is opened
			// once the user has accepted it.
			showPermissionDialog(
					getString(R.string.write_settings_permission_request),
					dialogClickListener, cancelClickListener);
		}
	}

	/**
	 * Code 50 comes back from the write-settings screen. If the permission is now granted, the
	 * pending ringtone request continues into the storage check; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 &&
							pendingPermissionItem != -1)
					{
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the sound types 1 to 3 from setRingtoneWithPermission. An empty
	 * grantResults array, as when the request is interrupted, counts as denied. The pending
	 * request is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
	 * with back or a tap outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener dialogClickListener,
			DialogInterface.OnCancelListener cancelClickListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Podcast11960.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(cancelClickListener)
				.create()
				.show();
	}

	/**
	 * Background pass that makes each cache entry agree with disk and playback. Downloaded entries
	 * with a file get autoSave, entries whose file is gone lose autoSave or go back to NONE,
	 * queued downloads start when the queue is enabled, and PLAYING or STREAMING marks move to the
	 * track the service is actually on. It returns whether anything changed, so onPostExecute
	 * redraws the rows.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			// Local copies are used because onStop may clear the service, or a broadcast swap the
			// playlist, while this loop runs.
			final AudioCacheService audioCacheService = Podcast11960.this.audioCacheService;
			// Read once into locals, because onStop or a playlist broadcast may replace the fields
			// while the loop runs.
			final Playlist playlist = Podcast11960.this.playlist;

			if (playlist != null && audioCacheService != null)
			{
				// Both checks are taken once for the whole pass rather than per track.
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean networkAvailable = StorageUtils.isDownloadQueueEnabled();

				// With the audio service connected, playback marks are reconciled too; otherwise
				// the second loop runs only the file checks.
				if (audioService != null)
				{
					boolean ourPlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem;
					if (ourPlaylistIsCurrent)
					{
						currentItem = audioService.getCurrentItem();
					}
					else
					{
						// Another playlist is playing. The current-track tests below also require
						// ourPlaylistIsCurrent, so no track here is treated as current.
						currentItem = AudioItem.empty();
					}

					// Each iteration checks isCancelled first, so cancelling from onStop stops the
					// pass between tracks.
					int cTracks = playlist.size();
					for (int i = 0; i < cTracks; ++i)
					{
						if (isCancelled()) break;

						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);

							if (audioCacheService.hasItem(uri))
							{
								CacheItem existingItem =
										audioCacheService.getCacheItem(uri);
								// Downloaded but not yet autoSave: it is promoted when storage is
								// available and its file exists, otherwise reset to NONE. Either
								// way the row changes.
								if (!existingItem.autoSave)
								{
									if (existingItem.status == CacheItem.CacheStatus.DOWNLOADED)
									{
										if (storageAvailable && hasCachedFile(audioCacheService, existingItem.fileName))
										{
											audioCacheService.setAutoSave(uri, true);
										}
										else
										{
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								else
								{
									// An autoSave entry whose file vanished, or whose storage is
									// unavailable, loses autoSave.
									if (!(storageAvailable && hasCachedFile(audioCacheService, existingItem.fileName)))
									{
										audioCacheService.setAutoSave(uri, false);
										changed = true;
									}
								}

								// The status is read from the item fetched before the autoSave
								// changes above.
								CacheItem.CacheStatus oldState = existingItem.status;
								if (networkAvailable && oldState == CacheItem.CacheStatus.QUEUED)
								{
									if (track.isRemote() && track.type.isLiveStream() == false)
									{
										// queued earlier; start the download now
										audioCacheService.startDownload(track.uri, false);
									}
								}
								else if ((oldState == CacheItem.CacheStatus.PLAYING || oldState == CacheItem.CacheStatus.STREAMING))
								{
									// A playing or streaming mark left on a track that is not the
									// current one becomes STOPPED.
									if (!ourPlaylistIsCurrent || !isCurrentTrack)
									{
										// this track is no longer being played
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. In any other state it is left as
							// it is and the track does not count as a change.
							if (ourPlaylistIsCurrent && isCurrentTrack)
							{
								// we should be playing this
								CacheItem.CacheStatus newState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										newState = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheStatus.PLAYING;
									}
								}
								else if (audioService.isPaused())
								{
									newState = CacheItem.CacheStatus.PAUSED;
								}
								else
								{
									//else leave status alone
									continue;
								}

								audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service: the same file checks. Entries that already agree
					// with disk reach continue and do not set changed, so an unchanged cache
					// causes no redraw.
					int cTracks = playlist.size();
					for (int i = 0; i < cTracks; ++i)
					{
						if (isCancelled()) break;

						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;

							if (audioCacheService.hasItem(uri))
							{
								CacheItem existingItem =
										audioCacheService.getCacheItem(uri);
								if (existingItem.autoSave)
								{
									if (storageAvailable && hasCachedFile(audioCacheService, existingItem.fileName))
									{
										continue;
									}
									audioCacheService.setAutoSave(uri, false);
								}
								else
								{
									// Entries that are neither autoSave nor DOWNLOADED are not
									// touched here.
									if (existingItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (storageAvailable &&
											hasCachedFile(audioCacheService, existingItem.fileName))
									{
										audioCacheService.setAutoSave(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task, e.g. after onStop, must not redraw the list.
			if (!isCancelled() && changed == true)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter	adapter		= recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Asks the manager to load the saved JSON, subject to maxAgeMillis. The result arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a full refresh.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent	intent		=
				new Intent(
						"com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.action.LOAD",
						null, this,
						Podcast11960_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
			"Podcast11960_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);

		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after the interstitial step.
	 */
	@Override
	public void onEpisodeClick(int position)
	{
		if (position < 0)
		{
			// not an episode entry
			return;
		}

		Intent intent =
				new Intent(Podcast11960.this, Podcast11960_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen reads the playlist from the manager's static slot; only the index
		// travels in the intent.
		Podcast11960_PlaylistManager.setCurrentPlaylist(playlist);

		// The episode screen starts through AdLoadCallback after the interstitial step.
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	/**
	 * Builds the per-track menu whose group ids onContextItemSelected dispatches on: 11 download
	 * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
	 * 19 delete, 4 share. Playback and cache entries need the cache service bound. Remote uncached
	 * tracks get the download and stream set; other tracks get play, pause, stop and delete based
	 * on playlist.state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// Starts true and is cleared below unless the service plays this playlist at this
				// index.
				boolean isCurrentTrack = true;
				// Remote tracks that are not local files and not yet cached get the download and
				// stream entries.
				if (track != null && track.isRemote() &&
						track.isLocalFile() == false &&
						!audioCacheService.isFileCached(track.uri))
				{
					// file is legitimately cachable
					if (downloadEnabled)
					{
						String uri = track.uri;
						boolean canQueue = false;
						if (audioCacheService != null)
						{
							// see if we can queue for download
							CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
							// E.g. a STREAMING track may still be queued, but then only plain
							// download is offered below, not download and play.
							canQueue =
									state != CacheItem.CacheStatus.QUEUED &&
									state != CacheItem.CacheStatus.DOWNLOADING &&
									state != CacheItem.CacheStatus.DOWNLOADED &&
									state != CacheItem.CacheStatus.PLAYING;
						}

						if (canQueue)
						{
							if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING)
							{
								// not streaming, so we can download and play
								menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					{
						// see if we can cancel a running download
						String uri = track.uri;
						// Cancel is offered only while the status is DOWNLOADING.
						boolean isDownloading = audioCacheService != null &&
								audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;

						if (isDownloading)
						{
							menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
						}
					}

					{
						// see if we can start streaming
						String uri = track.uri;
						boolean canStartStreaming = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
							// E.g. a QUEUED or STOPPED track may start streaming; a DOWNLOADING or
							// DOWNLOADED one may not.
							canStartStreaming =
									state != CacheItem.CacheStatus.STREAMING &&
									state != CacheItem.CacheStatus.DOWNLOADING &&
									state != CacheItem.CacheStatus.DOWNLOADED &&
									state != CacheItem.CacheStatus.PLAYING;
						}

						if (canStartStreaming)
						{
							menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
						}
					}

					boolean ourPlaylistIsCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					if (!ourPlaylistIsCurrent || !playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}

					// Pause needs the service playing, stop needs it playing or paused, and rewind
					// needs a position past 0.
					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getCacheIndex(track.uri) > 0)
					{
						// A track that is not current gets rewind only when the cache holds a
						// position above 0 for it.
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean ourPlaylistIsCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					if (!ourPlaylistIsCurrent || !playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}

					// For cached and local tracks, the playlist's own state, copied from the
					// service by applyPlaylistToService, decides the entries.
					AudioService.PlaybackState playbackState = playlist.state;

					// Play is offered unless this exact track is already playing.
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
					}

					// Pause is offered while playing or preparing, and stop in any state except
					// Stopped.
					if (isCurrentTrack)
					{
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getCacheIndex(track.uri) > 0)
					{
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when a cached file exists for the track.
					if (track != null && audioCacheService.isFileCached(track.uri))
					{
						menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid index, with or without the cache service.
			if (shareEnabled)
			{
				menu.add(4, index, Menu.NONE,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise reuses it with the new playlist and,
	 * when bound, the cache source. It then scrolls to the saved row and runs any pending autoplay
	 * if the service is connected. Autoplay starts only when the service is stopped, or paused on
	 * another playlist, so it never interrupts this playlist's playback; the request is cleared
	 * either way.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist,
				audioCacheService, R.layout.podcast_list_row_podcast11960));
		}
		else
		{
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		// Runs after every adapter update, so each new playlist returns to the row saved by
		// saveListState.
		restoreScrollPosition();

		if (this.playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean ourPlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !ourPlaylistIsCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean ourPlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !ourPlaylistIsCurrent))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or to 0 when none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisible = prefs.getInt(PREF_PLAYLIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Before the item exists, the
	 * request is remembered, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner if shown and cancels any deferred start.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping playback on the same track. If
	 * the service's list differs from the old one but is the same playlist, the now-playing track
	 * is located in the new list and made current. A service playing a different playlist is left
	 * untouched. Otherwise the new list takes the service's playback state and is set on it.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist nowPlaying = audioService.getPlaylist();
			if (nowPlaying != null)
			{
				Playlist.getDefaults();

				// When the service's list equals the old one, no index remapping is done; only the
				// state is copied.
				if (!nowPlaying.isEqualTo(playlist))
				{
					// A different playlist in the service returns early, leaving the service and
					// newPlaylist as they are.
					if (!nowPlaying.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int nowPlayingTrackIndex = nowPlaying.getCurrentIndex();
					// The service's own index is trusted only if it still names the playing item.
					// E.g. index 3, whose item is no longer the one playing, triggers a search by
					// item and then by URI.
					if (nowPlayingTrackIndex == -1 ||
							!AudioItem.areSame(nowPlaying.getItem(nowPlayingTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingTrack = audioService.getCurrentItem();
						if (nowPlayingTrack != null)
						{
							nowPlayingTrackIndex = newPlaylist.indexOf(nowPlayingTrack);
							if (nowPlayingTrackIndex == -1)
							{
								nowPlayingTrackIndex = newPlaylist.indexOfUri(nowPlayingTrack.uri);
							}
						}
						else
						{
							nowPlayingTrackIndex = -1;
						}
					}

					// A track that was not found (-1) leaves the new playlist's current index as
					// it is.
					if (newPlaylist.isValidIndex(nowPlayingTrackIndex))
					{
						newPlaylist.setCurrentIndex(nowPlayingTrackIndex);
					}
				}

				// The state is copied so onCreateItemContextMenu's play, pause and stop entries
				// match the service.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes redraw the
	 * rows, position changes move the seek bar and time text, and errors replace the title text.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// we're not playing this playlist
				return;
			}

			if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar may be null after onStop, in which case position updates are
				// ignored.
				if (seekBar != null)
				{
					int pos =
							intent.getIntExtra(
								"com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				;
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				;
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
			{
				// Only errors with a message change the title, and setTitleText also stores the
				// message for the saved state.
				String error =
						intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTitleText(error);
				}
			}
		}
	}

	/**
	 * Status changes redraw the rows. Deleting a track that is in this playlist shows a toast. A
	 * LOADED broadcast for either of this screen's cache files re-runs cache sync and redraws.
	 * Non-empty errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				// Deletions of files that are not in this playlist are ignored.
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					int index = playlist.indexOfUri(uri);
					if (index != -1)
					{
						Toast.makeText(Podcast11960.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only the two files selected in the connection callback, the shared one and this
				// playlist's, trigger a sync.
				String cacheFilename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (cacheFilename != null && (
						cacheFilename.equals("audio_cache.dat") ||
						cacheFilename.equals("Podcast11960_cache.dat")
						))
				{
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
			{
				;
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0)
				{
					Toast.makeText(Podcast11960.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the playlist with the manager's current one, reset repeat to OFF
	 * and shuffle to getShuffleMode, push it to the service, rebuild the adapter and refresh the
	 * menu; LOADED also saves it back. NOT_LOADED falls back to a full expand. An ERROR carrying
	 * the ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Taken before the swap: the service counts as playing this screen's list when it
				// has no playlist or the same one as the old field.
				boolean ourPlaylistIsCurrent = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					ourPlaylistIsCurrent = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast11960_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					setupAdapter();
					savePlaylist();
					// In that case the service is given this same instance, so the screen and the
					// service share one playlist object.
					if (ourPlaylistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, e.g. the file was missing or too old, so the playlist
				// is expanded from resources instead.
				refreshPlaylist();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean ourPlaylistIsCurrent = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					ourPlaylistIsCurrent = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast11960_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					setupAdapter();
					if (ourPlaylistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// Expansion has ended, so the spinner stops even when the manager had no playlist.
				stopRefreshSpinner();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				;
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11960.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name; valueOf throws IllegalArgumentException for
				// a name that is not a PlaylistStatus.
				String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * E.g. the prefix "Podcast" becomes "podcast_event".
	 */
	private static String getAnalyticsEvent()
	{
		return ANALYTICS_PREFIX.toLowerCase() + "_event";
	}

}
