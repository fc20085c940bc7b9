/*
 * Lists one podcast playlist, plays its tracks through a bound audio service, and manages their
 * downloads through a bound audio cache service. On create the playlist is either built at once
 * from resource arrays or requested from the playlist manager service, which answers with a local
 * broadcast that installs the playlist, syncs it into the player and rebuilds the list adapter.
 * Both service connections and all four receivers are set up in onStart and released in onStop,
 * and a background CacheSyncTask matches each track's cache status to the player's state whenever
 * a service connects or a cache file loads. Setting a ringtone passes through a chain of
 * write-settings permission, storage permission and the ringtone service, with pendingGroup and
 * pendingItemId carrying the request across those callbacks.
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
import android.content.res.Resources;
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
 * Handles the transport buttons as their click listener, and handles row taps and row context
 * menus as the two callbacks that setupAdapter passes to the PlaylistAdapter it builds.
 */
public class Podcast11968 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids of the managed dialogs: DIALOG_METADATA is a spinner shown while a track's details are
	 * looked up, and it is swapped for DIALOG_TRACK_INFO once they arrive.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_METADATA = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; the runtime
	 * storage-permission requests use the ringtone kinds 1 to 3 as their codes instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Set only in playerConnection and cleared in onDestroy, so every use first checks it for
	 * null.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and nulled in onStop after unbinding, so download actions
	 * fall back to start intents when it is absent.
	 */
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private PlaylistSource itemSource;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set before bindService is called, so a second onStart cannot start and bind the cache
	 * service again while the first bind is still pending.
	 */
	private boolean audioCacheStarted;
	private boolean audioCacheBound;
	private View trackInfoView;
	/**
	 * These fields hold the text that DIALOG_TRACK_INFO shows; showTrackInfo or the metadata
	 * listener fill them, onPrepareDialog reads them, and they go through the instance-state
	 * bundle so the open dialog keeps its content across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being looked up; it is set from the context menu, cleared when a
	 * result or failure arrives, and saved in onSaveInstanceState so a lookup under way when the
	 * activity is recreated shows DIALOG_METADATA again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task, kept so that cancelling the spinner or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose lookup gave no usable info; isNewHtml compares against it
	 * so the same stream is not queried again and its dialog opens at once.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means the theme color has not been read yet; onCreate fills it once and it is later
	 * passed to ActivityUtils.getAppName for share text.
	 */
	int colorIndex = -1;
	/**
	 * True when the track resource arrays describe a playlist the manager service must load or
	 * expand rather than one built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and the player service exist; onCreate sets
	 * it to false.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request in
	 * progress; both go back to -1 when the request ends or is declined.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;
	private PlayerType playerMode = PlayerType.STREAM;

	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the options menu exists, so
	 * onCreateOptionsMenu can start it later; also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the options menu; only expandable playlists need it.
	 */
	private boolean needRefreshAction;

	/**
	 * True while DIALOG_TRACK_INFO should be open; onPrepareDialog fills the dialog only when it
	 * is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none; it is used
	 * once, by setupAdapter or by playerConnection, whichever can play first.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * playerBound is true while playerConnection is connected; playerStarting stays true from the
	 * bindService call until onStop so that onStart and playTrack do not bind twice.
	 */
	private boolean playerBound = false;
	private boolean playerStarting = false;
	/**
	 * These flags gate the context-menu actions; with these values the ringtone, notification and
	 * alarm groups 1 to 3 are ignored while share is both offered and handled.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private String statusText;
	private boolean blinkVisible = false;
	private int toolbarColor;

	/**
	 * Shared by every instance of this activity and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean downloadMenuEnabled = true;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation at creation time, -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to the player service; on connect it reconciles the service's playlist with this
	 * screen's, starts a cache sync, and performs any autoplay that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder holds a reference to the service; the null check on audioService below
			// covers a reference that resolves to null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;
			if ((playlist != null) && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no playlist, or an empty one, takes this screen's playlist;
				// if the service holds a different playlist neither branch runs and it keeps
				// playing that one.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {

					// The service already plays this same playlist, so the screen adopts the
					// service's instance, which keeps the current index and playback state shown
					// in the rows in step with the player.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					// Fix up the adapter
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Cache statuses depend on what the player is doing, so they are matched again now
				// that the player is known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit track from the launching intent wins over the plain autoplay
				// request, which starts at track 0; both flags are cleared so the same autoplay is
				// not repeated later in setupAdapter.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the service can be asked about its playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			playerBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it selects the cache files, gives the adapter
	 * the cache as its status source and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			// The shared cache file is made current and this playlist's own cache file is
			// preloaded; onStart repeats the same pair when it finds the service already bound,
			// and a LOADED broadcast for either name starts another sync.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11968_cache.dat");
			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSource(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Without the service the adapter must stop reading download status from it, so its
			// cache source is set to null.
			audioCacheBound = false;
			itemSource = null;
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSource((PlaylistSource) null);
			}
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, making the time text blink.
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
	 * Updates the seek bar and time text from the player position and posts itself again after
	 * 1000 ms only while the player is playing, so the updates stop once playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int currentTime = audioService.getPosition();
			// A position of -1 means the player reports none, so the text shows 0:00 instead of
			// formatting -1.
			if (currentTime != -1) {
				seekBar.setProgress(currentTime);
				setCurrentTimeText(TimeFormatter.formatTime(currentTime));
			} else {
				seekBar.setProgress(currentTime);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds share text as title, then an optional bracket of artist, album and formatted date,
	 * then the uri, and wraps it in the listening_to string; for example title "Track 1", artist
	 * "A", album "B" and no date give "Track 1 (A, B) " followed by the uri.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";

		if (item != null) {
			shareText = item.title;
			if ((shareText != null) && (shareText.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// The parts inside the brackets are joined with ", " and only the ones present are
				// used, so an item with just a date gives "Title (date)".
				if (haveArtist || haveAlbum || haveYear) {
					shareText += " (";
					Date songDate;
					if (haveArtist) {
						shareText += artist;
						if (haveAlbum) {
							shareText += ", " + album;
						}
						if (haveYear) {
							// The raw date text is parsed and then formatted as an abbreviated
							// date for the device locale.
							songDate = DateParser.parse(year);
							shareText += ", "
									+ DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveAlbum) {
						shareText += album;
						if (haveYear) {
							songDate = DateParser.parse(year);
							shareText += ", "
									+ DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveYear) {
						songDate = DateParser.parse(year);
						shareText += DateUtils.formatDateTime(this, songDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					shareText += ")";
				}
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.uri;
			} else {
				String link = item.uri;
				if ((link != null) && (link.length() > 0)) {
					shareText = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, shareText);
	}

	/**
	 * Second step of the ringtone chain: records the request, then either asks for storage
	 * permission or, when it is already granted, sets the ringtone at once and clears the request.
	 */
	private void requestStoragePermission(int ringtoneType, int selectedItem) {
		pendingGroup = ringtoneType;
		pendingItemId = selectedItem;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog comes first and the
			// permission request is made only after OK is pressed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						switch (i) {
							case Dialog.BUTTON_POSITIVE:
								// pendingGroup (1, 2 or 3) is the request code, which
								// onRequestPermissionsResult maps back to the ringtone kind.
								ActivityCompat.requestPermissions(Podcast11968.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingGroup);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingGroup = -1;
								pendingItemId = -1;
								break;
							default:
								pendingGroup = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// No rationale needed, so the request goes straight out, again with the ringtone
				// kind as its code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				case 1:
					setRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist from its saved JSON file when that
	 * file is no older than ageMilliseconds; the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts a full expand.
	 */
	private void refreshPlaylist(long ageMilliseconds) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.action.LOAD", null, this,
				Podcast11968_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11968_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live stream and opens DIALOG_TRACK_INFO; the pending item
	 * and task are cleared first, so onSaveInstanceState no longer records a lookup in progress.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The work is posted to the handler because this may be called from a lookup task's
			// callback, and dialogs and views must be changed on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA);
					String shoutcastText = "";
					String lineSep = System.getProperty("line.separator");
					// The value returned by ShoutcastInfo.empty() marks "no data"; the comparison
					// is by reference.
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// A song title is appended after a blank line, so a stream "Radio"
							// playing "Song" shows "Radio", an empty line, then "Song".
							trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream statistics block, one line each for online or offline
						// status, current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSep;
						shoutcastText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners);
						shoutcastText += lineSep + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						shoutcastText += lineSep + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						shoutcastText += lineSep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are not read for streams, so they are emptied and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the player and to the playlist, stores it in preferences, and
	 * shows the message when one is given; the option menu passes null so it shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, so renaming a RepeatMode constant changes what is
				// saved; commit writes synchronously.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			// One Toast is kept and its text replaced, so repeated taps on the repeat indicator
			// update a single toast instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons, so the listener tells OK from Cancel by the
	 * button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when the cache service exists, the name is non-empty and the file at the service's
	 * path for that name is on disk.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that is not the last stream whose lookup failed; a null uri gives
	 * false.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(this.lastBadHtml);
	}

	/**
	 * First step of the ringtone chain on devices that need write-settings access: records the
	 * request and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult then continues with the storage step.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int selectedItem) {
		pendingGroup = ringtoneType;
		pendingItemId = selectedItem;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingGroup = -1;
						pendingItemId = -1;
						break;
					default:
						pendingGroup = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(this.getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
	}

	/**
	 * Hands a freshly loaded playlist to the player service, carrying over the player's current
	 * track and state when the service holds an earlier copy of the same playlist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaults();
				// Callers assign the playlist field before calling, so this compares the service's
				// playlist with the incoming one; an identical one needs no index fix-up.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// The service plays some other playlist, so it is left untouched and does not
					// get this one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if the item there is the item
					// actually playing; otherwise the playing item is searched for in the new
					// list, first as an item and then by uri.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the player was on the episode at index 3 and the
							// reloaded list gained one episode at the top, the search finds it at
							// index 4 and the new list's current index becomes 4.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so row icons show the player's
				// actual state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view is looked up lazily and kept; playTrack and onStop reset the cached title view the
	 * same way so it is found again in the current layout.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	private void showTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(title);
		}
	}

	/**
	 * Makes the given row the current track and starts the player on it, resuming from the cache's
	 * saved point when there is one; nothing plays until the player service is connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the item lookup, so the playlist's current index changes
			// even when the adapter has no item at that position.
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(position);
		}
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", position);

			if (audioCacheService != null) {
				// A non-negative value from the cache for this uri is sent as the SEEK_TO extra,
				// so a partly played track resumes there; a negative value means none.
				int rewind = audioCacheService.getCacheIndex(item.uri);
				if (rewind >= 0) {
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", rewind);
				}
			}
			startService(intent);
			titleView = null;
			// Binding here covers a play request made before onStart's bind has connected.
			if (!playerBound) {
				playerStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream and, for ringtones, that the device has telephony, then passes the item,
	 * folder and type to the ringtone service; each failed check shows its own toast instead.
	 */
	private void setRingtone(int selectedItem, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selectedItem)) {
					item = playlist.getItem(selectedItem);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					} else {
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent startIntent = new Intent(this, SetRingtoneService.class);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(startIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Display name used in the failure toasts; only the three RingtoneManager types are accepted
	 * and any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeDisplayName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeDisplayName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeDisplayName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeDisplayName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeDisplayName;
	}

	/**
	 * Has the playlist manager service build the playlist again from the track resource arrays and
	 * save it to the JSON file; the result arrives as PLAYLIST_EXPANDED, or as an ERROR with
	 * ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11968_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast11968/podcast_playlist_26";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11968_Episode";
		// An empty playlist carrying only the id and settings is handed over through the manager's
		// static current-playlist slot, for the service to fill from the arrays passed as extras.
		Podcast11968_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11968_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11968_track_titles);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11968_track_descriptions);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11968_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11968_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call and otherwise swaps the new playlist into it, restores the
	 * saved scroll position, then performs any waiting autoplay once both playlist and player
	 * exist.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11968));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					playlistAdapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the player is stopped, or when it
				// is paused on another playlist; a player that is playing, or paused on this
				// playlist, is not interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track or a general request there is nothing to play, and the
				// method returns before clearing any flag.
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the list index saved by saveScrollPosition, 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0 so restoreScrollPosition gets
			// a valid index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The playlist's playback state and current index are saved beside the
						// scroll position in the same preferences.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the player holds this same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Write-settings access is a runtime check from API 23 on; older versions always allow it.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks the manager
	 * service to save it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.action.SAVE", null, this,
				Podcast11968_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11968_playlist.json");
		Podcast11968_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public final void onEpisodeClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this,
		Podcast11968_Episode.class);
		// CLEAR_TOP brings an episode screen already in the back stack to the front instead of
		// stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen receives the same playlist instance through the manager's static
		// slot.
		Podcast11968_PlaylistManager.setCurrentPlaylist(this.playlist);
		// The episode screen starts through AdLoadCallback once AdLoader.showThen calls back.
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	/**
	 * Fills a row's context menu; each entry uses its group id as the action code and the track
	 * index as its item id, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Without the cache service only the share entry can appear.
				if (audioCacheService != null) {
					boolean isPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingTrack = isPlaying && playlist.isCurrentIndex(trackIndex);
					// Remote tracks not yet fully cached get download and stream entries; local or
					// cached tracks get the play, pause, stop, rewind and delete entries in the
					// else branch.
					if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri)) {
						if (downloadMenuEnabled) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
							// Downloading is offered only when the track is not already queued,
							// downloading, downloaded or playing, and download-and-play is also
							// left out while it is streaming.
							boolean canDownload = (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
									&& (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
							if (canDownload) {
								if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
									menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
							}
						}
						if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
							menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
						}
						CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
								&& (streamStatus != CacheItem.CacheStatus.DOWNLOADED) && (streamStatus != CacheItem.CacheStatus.PLAYING);
						if (canStream) {
							menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
						}
						if (isPlayingTrack && audioService.isPlaying()) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						// For the player's current track, rewind appears when its position is past
						// 0; for any other track it appears when the cache holds a resume point
						// above 0.
						if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						AudioService.PlaybackState state = playlist.state;
						// Play is offered unless this very track is the player's current one and
						// the playlist state is Playing.
						if (!isPlayingTrack || (state != AudioService.PlaybackState.Playing)) {
							menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
						}
						if (isPlayingTrack) {
							if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
								menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
							}
							if (state != AudioService.PlaybackState.Stopped) {
								menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
							}
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
						if ((item != null) && audioCacheService.isFileCached(item.uri)) {
							menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				// Share is added for every valid row while allowShare is set, whatever the cache
				// state.
				if (allowShare) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast11968_activity_title);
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
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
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
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Returning from the write-settings screen: if access is now granted and a request is
		// waiting, the chain goes on to the storage-permission step with the same kind and track;
		// otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingGroup != -1) && (pendingItemId != -1)) {
					requestStoragePermission(pendingGroup, pendingItemId);
				}
			} else {
				pendingGroup = -1;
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
	 * Sends the transport buttons to the player service as start intents; prev and next act
	 * through the player only when it holds this playlist, otherwise they just move the list's
	 * current track.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the play intent asks for track 0.
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// The player is on another playlist, so only the current index moves and the rows
				// are redrawn to show it.
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			} else {
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap steps the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
	 * Decodes a context-menu choice: the item id is the track index and the group id is the
	 * action, and some actions put an intent in startIntent, which is started after the switch.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int trackIndex = item.getItemId();
		// Items whose id is -1 do not come from a track menu, so the base class handles them.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		// Group 6 records the track and opens the spinner dialog; onPrepareDialog then starts the
		// lookup for pendingTrackItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_METADATA);
				}
			}
			return true;
		}

		boolean sendAnalytics = false;
		Intent startIntent = null;
		switch (groupId) {
			// Groups 1 to 3 start the ringtone chain at the write-settings step or, when that
			// access is already granted, at the storage step.
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (allowNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (allowAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							// Falls back to the listening_to text with the app name when the built
							// text is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, this.colorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code per download keeps PendingIntents for different
						// tracks apart, since PendingIntent matching ignores extras and would
						// otherwise reuse an earlier one.
						int requestCode = RequestCodes.next();
						// The PendingIntent plays this track once the download finishes; it goes
						// straight to the bound cache service or, without one, rides on a DOWNLOAD
						// start intent.
						PendingIntent pendingIntent = Podcast11968.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, pendingIntent);
							} else {
								startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
								startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
							}
							sendAnalytics = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
						} else {
							audioCacheService.startDownload(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Stream or play
				playTrack(trackIndex);
				sendAnalytics = true;
				break;
			case 16:
				// Pause
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
			case 17:
				// Stop
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
			case 18:
				// Rewind
				if ((audioService != null) && (playlist != null)) {
					boolean needUpdate = false;
					boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					// For the playing track the player seeks to 0; in both branches the cache's
					// resume size for the uri is set to 0, so a later playTrack sends no saved
					// seek position.
					if (isPlayingTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
						}
						needUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deletes the cached file through the bound service, or through a DELETE
						// start intent when the service is not bound; the DELETED broadcast then
						// shows a toast.
						if (audioCacheService == null) {
							startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
						} else {
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (startIntent != null) {
			startService(startIntent);
		}

		if (sendAnalytics) {
			buildEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Sets up the list, restores the track-info and refresh state, then either builds the playlist
	 * at once from resources or asks the manager service for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11968_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Theme color is read only when the field still holds -1.
		if (this.colorIndex == -1) {
			this.colorIndex = ActivityUtils.getThemeColor(this);
		}

		boolean restoredShowTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key and the others here must match those written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				// A saved lookup in progress counts as a dialog being restored, which changes the
				// playlist load age below.
				restoredShowTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not autoplay the same
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and the
		// rest waits for the broadcast; a plain playlist is built here from the four resource
		// arrays and shown at once.
		if (!Podcast11968_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11968_track_types, R.array.Podcast11968_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at most a day old playlist unless track info is being restored
				refreshPlaylist((!showingTrackInfo && !restoredShowTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast11968/podcast_playlist_26";
				expander = expander.fromResources(this, R.array.Podcast11968_track_files, R.array.Podcast11968_track_titles,
						R.array.Podcast11968_track_descriptions, R.array.Podcast11968_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11968_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11968_track_types, R.array.Podcast11968_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11968_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; DIALOG_METADATA is
	 * removed after every lookup so it is built again next time, while the track-info view is kept
	 * in trackInfoView for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setView(trackInfoView);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = dialogBuilder.create();
				break;
			case DIALOG_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner cancels the running lookup and clears the pending
						// item, so no late result opens the info dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_METADATA);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, shows share as a toolbar action, and keeps the refresh item only
	 * for expandable playlists, starting its animation if a refresh began before the menu existed.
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
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// The item is kept so startRefreshAnimation and stopRefreshAnimation can expand and
			// collapse its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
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
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not post dialog work to a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar and overflow items; any branch that builds an intent ends with it being
	 * started and the item counted as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.repeat_mode_off:
				// The repeat items change the mode only when a playlist exists and show no toast.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.share:
				String shareText = "";
				if ((audioService != null) && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The player's placeholder text for no track is not shared.
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, colorIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				handled = true;
				if ((playlist != null) && (audioService != null)) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentItem = playlist.getCurrentIndex();
					// Opens the episode screen for the current track only when the player holds
					// this playlist and it has a current index; otherwise a no-current-track toast
					// is shown.
					if (isCurrentPlaylist && (currentItem != -1)) {
						intent = new Intent(this,
						Podcast11968_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentItem);
						Podcast11968_PlaylistManager.setCurrentPlaylist(this.playlist);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expand replaces the list, so
				// setupAdapter can scroll back to it.
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position each time the screen leaves the foreground.
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * Fills DIALOG_TRACK_INFO from the trackInfo fields, or for DIALOG_METADATA starts the lookup
	 * that suits the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					String titleText = null;
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleText = trackInfoTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						titleView.setText(titleText);
					}
					// Artist, album, year, stream statistics and description each have a heading,
					// a separator line and a text view, and each trio is shown only when its field
					// is non-empty and hidden with GONE otherwise.
					View separatorView = null;
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					separatorView = trackInfoView.findViewById(R.id.artist_line);
					TextView tView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoArtist);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					separatorView = trackInfoView.findViewById(R.id.album_line);
					tView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoAlbum);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					separatorView = trackInfoView.findViewById(R.id.year_line);
					tView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoYear);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
					tView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoShoutcast);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					separatorView = trackInfoView.findViewById(R.id.description_line);
					tView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoDescription);
							tView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout, when
								// the content height needed to reach the saved offset is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (separatorView != null) {
							separatorView.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_METADATA:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams are queried for stream statistics unless the last query for
					// this uri failed, in which case the dialog opens at once with no statistics.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							this.pendingTrackItem = item;
							TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(ShoutcastInfo result) {
									// Remember a station page that gave no usable info
									if ((result != null) && (result != ShoutcastInfo.empty())) {
										// A usable answer clears the failure mark so the stream
										// will be queried again next time.
										Podcast11968.this.lastBadHtml = null;
									} else {
										Podcast11968.this.lastBadHtml = item.uri;
									}
									showTrackInfo(item, result);
								}
							};
							StreamInfoTask task = new StreamInfoTask(shoutcastListener);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						this.pendingTrackItem = item;
						TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final String title, final String album, final String artist, final String year) {
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_METADATA);
											trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						// Bundled tracks are read through an asset file descriptor; other tracks
						// are read by uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(metadataListener);
							pendingTask = task;
							try {
								String folder = (playlist != null) ? playlist.folder : null;
								// The playlist folder is prefixed when set, so folder "audio" and
								// uri "01.mp3" open "audio/01.mp3", and an empty folder opens
								// "01.mp3".
								String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { descriptor });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							MetadataTask task = new MetadataTask(metadataListener);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item there is nothing to look up, so the spinner is removed
					// on the next pass of the main loop.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_METADATA);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Shows goto_current_track only when the player holds this playlist and the playlist has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean isCurrentPlaylist = false;
			boolean hasCurrentTrack = false;
			if ((playlist != null) && (audioService != null)) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentItem = playlist.getCurrentIndex();
				if (currentItem != -1) {
					hasCurrentTrack = true;
				}
			}
			gotoCurrentTrackItem.setVisible(isCurrentPlaylist && hasCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// Request codes 1 to 3 come from requestStoragePermission and match the ringtone
			// kinds; the ringtone is set only when the first result is a grant.
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, including a denial or another request
		// code.
		pendingGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * On return to an expandable playlist the manager's last status is read again: EXPANDED starts
	 * a fresh expand and SAVED reloads a saved file no more than 24 hours old; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus result = Podcast11968_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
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
		// Marks a configuration change in progress; onPause sets it back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the open dialog's scroll view so onPrepareDialog
				// can scroll back to it after recreation.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);

	}

	/**
	 * Binds the player and cache services unless already bound or binding, and registers the four
	 * local receivers, each only when its field is null so a repeat onStart does not register
	 * twice; onStop undoes all of this.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!playerBound && !playerStarting) {
			playerStarting = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

			// The player service is bound but not started here; it is started by the play intents
			// sent through startService.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, this.getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, so as a started service it can keep
			// running after onStop unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && (audioCacheService != null)) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11968_cache.dat");
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter acIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			acIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			acIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			acIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			acIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			acIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			acIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			acIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, acIntentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast11968_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			playerStarting = false;
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCacheSource((PlaylistSource) null);
		}
		// The save request is made before audioCacheService is nulled below, so it still gets the
		// live service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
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
		// These views are found again on next use, after the layout may have changed.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();

	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchNumber) {
		if (color != -1) {
			this.toolbarColor = color;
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
	 * Always returns "podcast_event".
	 */
	private static String buildEventName() {
		return ("Podcast").toLowerCase() + "_" + "event";
	}

	/**
	 * Wraps the play intent for the cache service to fire after a download; a distinct requestCode
	 * is what keeps one track's PendingIntent apart from another's.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for the player carrying the track index, player type, playlist id, the
	 * manager's action prefix, an optional title, and a PendingIntent that sends the manager a
	 * LOAD of the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11968_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast11968_PlaylistManager.createLoadIntent(context, "Podcast11968_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	private void startRefreshAnimation() {
		// With a refresh item the animation starts now and the deferred flag is cleared.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// The menu isn't built yet; start once it is
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		// Collapses the refresh action view when the item exists, and always clears the deferred
		// start.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Walks every track in the background and sets its cache entry to match the files on disk and
	 * the player's state, returning whether anything changed so onPostExecute redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void args[]) {
			boolean changed = false;
			// The service is copied to a local so onStop nulling the field while the loop runs
			// does not affect it.
			final AudioCacheService audioCacheService = Podcast11968.this.audioCacheService;
			if ((playlist != null) && (audioCacheService != null)) {
				// Both settings are read once per run; an auto-save flag survives only when the
				// first is true and the cached file exists.
				boolean wifiOnly = StorageUtils.isStorageAvailable();
				boolean preferencesAutoSave = StorageUtils.isDownloadQueueEnabled();
				boolean equal = true;

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem serviceItem;
					if (isCurrentPlaylist) {
						serviceItem = audioService.getCurrentItem();
					} else {
						// With the player on another playlist, the comparison item comes from
						// AudioItem.empty(), and isCurrentPlaylist being false keeps every track
						// from being marked as playing.
						serviceItem = AudioItem.empty();
					}

					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String linkUrl = item.uri;
						equal = item.isSameAs(serviceItem);
						if (audioCacheService.hasItem(linkUrl)) {
							CacheItem cachedItem = audioCacheService.getCacheItem(linkUrl);
							// An auto-saved entry loses the flag when its file is gone or the
							// first setting is false; a DOWNLOADED entry without the flag gains it
							// when the file exists and the first setting is true, and otherwise
							// falls back to NONE.
							if (cachedItem.autoSave) {
								if (!(wifiOnly && cachedFileExists(audioCacheService, cachedItem.fileName))) {
									audioCacheService.setAutoSave(linkUrl, false);
									changed = true;
								}
							} else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (wifiOnly && cachedFileExists(audioCacheService, cachedItem.fileName)) {
									audioCacheService.setAutoSave(linkUrl, true);
								} else {
									audioCacheService.setStatus(linkUrl, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							CacheItem.CacheStatus cacheStatus = cachedItem.status;
							// Queued remote, non-live tracks start downloading when the download
							// queue setting is on.
							if (preferencesAutoSave && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.startDownload(item.uri, false);
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
								// A track still marked playing or streaming that is not the
								// player's current item is set to STOPPED.
								if (!isCurrentPlaylist || !equal) {
									audioCacheService.setStatus(linkUrl, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						// The player's current track is marked STREAMING or PLAYING while it plays
						// and PAUSED while paused; a stopped player leaves its status unchanged.
						if (isCurrentPlaylist && equal) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(linkUrl, CacheItem.CacheStatus.STREAMING);
								} else {
									audioCacheService.setStatus(linkUrl, CacheItem.CacheStatus.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(linkUrl, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String linkUrl = item.uri;
						if (audioCacheService.hasItem(linkUrl)) {
							CacheItem cachedItem = audioCacheService.getCacheItem(linkUrl);
							if (cachedItem.autoSave) {
								if (!(wifiOnly && cachedFileExists(audioCacheService, cachedItem.fileName))) {
									audioCacheService.setAutoSave(linkUrl, false);
									changed = true;
								}
							} else {
								if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (wifiOnly && cachedFileExists(audioCacheService, cachedItem.fileName)) {
										audioCacheService.setAutoSave(linkUrl, true);
									} else {
										audioCacheService.setStatus(linkUrl, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			boolean changed = result.booleanValue();
			// A cancelled run does not redraw the rows.
			if (!this.isCancelled()) {
				if (changed && (recyclerView != null)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Returns Playlist.ShuffleMode.SEQUENTIAL, which expandPlaylist, onCreate and the playlist
	 * broadcasts apply to each playlist they build.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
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
	 * Receives the manager's results: loaded and expanded playlists replace the current one, a
	 * failed load triggers an expand, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it tells whether the player
				// was on the old list or had none; in that case the player is given the new
				// instance.
				boolean isCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Podcast11968_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded playlist takes the default repeat mode and the shuffle order,
					// then is synced into the player, shown, and saved back to the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Podcast11968_PlaylistManager.getCurrentPlaylist();
				// Same as the loaded case except for the save, since expandPlaylist asks the
				// manager to save after expanding.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					setupAdapter();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11968.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must be a PlaylistStatus constant name, since valueOf
					// throws IllegalArgumentException for any other text.
					PlaylistStatus result = PlaylistStatus.valueOf(statusText);
					switch (result) {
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
	 * Redraws the rows on cache status changes, shows a toast when a file of this playlist is
	 * deleted, restarts the cache sync when either of the two cache files finishes loading, and
	 * shows the cache service's error messages.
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
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String linkUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((linkUrl != null) && (linkUrl.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(linkUrl);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String linkUrl = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((linkUrl != null) && (linkUrl.length() > 0)) {
					if (playlist != null) {
						int index = playlist.indexOfUri(linkUrl);
						// The toast appears only when the deleted uri belongs to this playlist.
						if (index != -1) {
							Toast.makeText(Podcast11968.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files chosen in cacheConnection and onStart trigger a
					// sync.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast11968_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast11968.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the player holds this playlist: state changes redraw
	 * the rows, position changes move the seek bar and time text, and errors replace the title
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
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
					// The position defaults to 0 when the extra is missing.
					int currentTime = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.formatTime(currentTime));
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showTrackTitle(errorMessage);
				}
			}
		}
	}
}
