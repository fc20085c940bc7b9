/*
 * Shows one fixed list of audio episodes, plays them through a bound AudioService and downloads
 * them through a bound AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves, cancels the cache task, unbinds and unregisters them. The
 * playlist is either built at once from four resource arrays or, when expandable, loaded or
 * expanded by Podcast11973_PlaylistManager in a service. The manager hands the result back through
 * its static current-playlist slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Toolbar
 * buttons and context menu groups become Intents started on the audio or cache service, and
 * CacheUpdateTask brings per-item cache status in line in the background.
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

public class Podcast11973 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.EpisodeClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	// Permission request codes; they are also passed on as the ringtone request type
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATIONS = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a ringtone request that was waiting for that permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the two managed dialogs; the progress dialog DIALOG_GETTING_TRACK_INFO starts a
	 * metadata lookup in onPrepareDialog, and that lookup ends by removing it and showing
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so it is shared by every instance of this screen; it gates the download entries in
	 * the item context menu.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();

	/**
	 * Last text put into the track title view; onSaveInstanceState stores it and onCreate puts it
	 * back through setTrackTitle.
	 */
	private String statusText;
	/**
	 * Set only when the service connection completes and cleared in onDestroy, so almost every
	 * playback path checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * cacheStarted records that onStart already started and asked to bind the cache service, so a
	 * second onStart before the connection arrives does not bind again; onStop resets both flags
	 * after unbinding.
	 */
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Newest CacheUpdateTask; each startCacheUpdate replaces it, and onStop cancels the one held
	 * here.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it from the
	 * live view and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog, filled by fillTrackInfo or by the metadata callback and
	 * written into the saved state so a recreated screen can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata the progress dialog is waiting for; it is parcelled into the saved state
	 * so that after recreation onPrepareDialog starts the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Lookup task in flight, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri of the last live stream whose info lookup gave null; isNewBadHtml compares against it so
	 * that stream is not queried a second time.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is built by the playlist manager service instead of straight from
	 * resources; it turns on saving in onStop and re-syncing in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 starts once both playlist and service exist; onCreate clears it, and
	 * the service connection and refreshAdapter consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found.
	 */
	private boolean refreshIndicatorActive;
	/**
	 * Keeps the refresh action in the options menu; it is only set true for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
	 * is saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistSource cacheSource;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 means not read yet; onCreate fills it from ActivityUtils.getThemeColor, and the share
	 * fallback uses it to get the app name.
	 */
	int themeIndex = -1;
	/**
	 * Together with pendingTrackIndex this carries a ringtone request across the rationale dialog,
	 * the system permission prompt and the write-settings screen; -1 means no request. The dialog
	 * handlers, onRequestPermissionsResult and the end of setRingtoneWithPermission set both back
	 * to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by setRepeatMode, so a new repeat message replaces the text of the same toast instead
	 * of creating another one.
	 */
	private Toast toast = null;
	private int customTextColor = -536870913;
	private int customBackgroundColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * serviceBinding stops onStart from binding again while a bind is in flight; onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBinding = false;
	/**
	 * Gates for the ringtone, notification and alarm context actions (groups 1, 2 and 3); all
	 * three start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Flipped on each BlinkTimer tick after being applied, so the current-time label alternates
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread; dialog
	 * changes coming from lookup callbacks are routed through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index taken from the launching Intent's AutoPlayTrack extra on a fresh start; -1 means
	 * none. It is consumed once, by the service connection or by refreshAdapter, and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Completes the asynchronous bind to AudioService: it reconciles this screen's playlist with
	 * the one the service holds, restarts the cache status pass and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; get() returns the service instance
			// itself, so later calls go straight to its methods.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			isSeekBarEnabled();
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// When the service already plays this same list, its instance replaces ours
					// and the adapter is pointed at it, so rows show the service's current index
					// and state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(allowsRemoteControl());
						allowsRemoteControl();
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist yet, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(allowsRemoteControl());
				}
				allowsRemoteControl();
				// The status pass depends on the audio service's current item, so it reruns now
				// that the service is known.
				startCacheUpdate();

				// A launch-time track wins over the generic pending flag, and both are cleared so
				// a later reconnect does not replay them; for example an AutoPlayTrack extra of 3
				// plays index 3 once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so goto_current_track can become visible now that
			// audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Completes the bind to AudioCacheService, points it at its cache files and gives it to the
	 * list adapter as the cache source.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this screen's own file; onStart repeats
			// both calls when the service is already bound.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11973_cache.dat");
			allowsRemoteControl();

			// The audio service is marked active only when it holds this same playlist.
			if ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setCacheSource(audioCacheService);
			}

			startCacheUpdate();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSource = null;
			allowsRemoteControl();
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setCacheSource(null);
			}
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the position from the service, shows it on the seek bar and label, and reposts itself
	 * each second only while playing, so it stops on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means none is known, so the label shows 0:00 instead of a
				// formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrent(formatTime(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast11973.this.progressUpdater, 1000L);
				}
				return;
			}
			isSeekBarEnabled();
		}
	};

	/**
	 * Wraps the play Intent so the cache service can fire it after a download. Because all play
	 * Intents share action and component, callers must pass a distinct requestCode (they use
	 * RequestCodes.next()), or PendingIntent.getService with flags 0 would hand back an earlier
	 * one with its old extras.
	 */
	static PendingIntent buildPendingPlayIntent(Context context,
												Playlist playlist,
												int trackIndex,
												String title,
												int requestCode) {
		return PendingIntent.getService(context, requestCode,
										buildPlayIntent(context, playlist, trackIndex, title),
										0);
	}

	/**
	 * Builds a play request that names everything the service needs: track index, player type 2,
	 * playlist id, the manager's package prefix and, only when non-empty, a title.
	 */
	private static Intent buildPlayIntent(Context context,
										  Playlist playlist,
										  int trackIndex,
										  String title) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null,
			context, AudioService.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast11973_PlaylistManager.getPackagePrefix());
		if ((title != null) && (!title.isEmpty())) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
		}

		// A nested PendingIntent asks the playlist manager to load Podcast11973_playlist.json, so
		// the receiver of this Intent can have the playlist loaded from the saved file.
		Intent serviceIntent = Podcast11973_PlaylistManager.createLoadIntent(context, "Podcast11973_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), serviceIntent, 0));
		return intent;
	}

	/**
	 * Turns an item into share text: title, then the parts of artist, album and date that exist in
	 * parentheses, then the uri, all inside the listening_to string. Example: title "Track",
	 * artist "Art", album "Alb", no date and uri "t.mp3" give "Track (Art, Alb) t.mp3".
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Only present parts go into the parentheses, joined by ", " in artist, album,
				// date order; the date is parsed with DateParser and shown as abbreviated month
				// and year.
				if (hasArtist || hasAlbum || hasYear) {
					String infoString = title + " (";
					if (hasArtist) {
						infoString = infoString + artist;
						if (hasAlbum) {
							infoString = infoString + ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse(year);
							infoString = infoString + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_YEAR);
						}
					}
					else if (hasAlbum) {
						infoString = infoString + album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							infoString = infoString + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_YEAR);
						}
					}
					else if (hasYear) {
						Date date = DateParser.parse(year);
						infoString = infoString + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_YEAR);
					}

					title = infoString + ")";
				}

				// The title is non-empty on this branch, so a space always separates it from the
				// uri.
				text = ((title.length() > 0) ? title + " " : title) + item.uri;
			}
			else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		// Every path, including a null item, goes through the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first so the asynchronous permission paths can complete it later. With
	 * storage permission missing it either shows a rationale dialog or prompts the system directly
	 * and returns; with it granted it sets the sound at once and clears the request.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Rationale case: the dialog's OK button asks the system with the stored code, which
			// onRequestPermissionsResult receives; cancel or back drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast11973.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}
			// No rationale needed: prompt directly and leave the pending index set for
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// Permission held: the request code picks the RingtoneManager type, for example code 2
		// gives TYPE_NOTIFICATION; any other code does nothing.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATIONS:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing
	 * expiredMilliseconds as the maximum age. The answer comes back as a broadcast to
	 * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long expiredMilliseconds) {
		Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.action.LOAD", null,
			this, Podcast11973_PlaylistManager.class);
		serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
							   "Podcast11973_playlist.json");
		serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMilliseconds);

		startService(serviceIntent);
	}

	/**
	 * Clears the lookup state, then posts the dialog swap to the handler so it runs on the
	 * activity's thread even when called from a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						fillTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences. A null or empty text skips the toast,
	 * which is how the options-menu choices call it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings =
			getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			if ((text != null) && (text.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With real ShoutcastInfo the song title goes under
	 * the item title after a blank line, and status, listeners, peak, maximum and bitrate lines
	 * are joined with the platform line separator. Artist, album and year are always cleared here.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String infoString;
		// ShoutcastInfo.empty() is compared by identity, so only that exact object counts as no
		// info.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String delimiter = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A status of 0 reads as offline; any other value reads as online.
			infoString = getString(info.status != 0 ?
				R.string.metadata_status_online :
				R.string.metadata_status_offline
			);
			infoString += delimiter + getString(R.string.metadata_current_listeners,
				info.currentListeners, info.uniqueListeners);
			infoString += delimiter + getString(R.string.metadata_peak_listeners, info.peakListeners);
			infoString += delimiter + getString(R.string.metadata_max_listeners, info.maxListeners);
			infoString += delimiter + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			infoString = "";
		}
		trackInfoShoutcast = infoString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private static boolean isSeekBarEnabled() {
		return false;
	}

	/**
	 * False when the service is missing or the name is null or empty; otherwise checks that the
	 * file exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		return (audioCacheService != null) &&
			   (fileName != null) &&
			   (fileName.length() > 0) &&
			   new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null url other than the last failed stream, so a failed stream is skipped
	 * until a different stream fails and replaces it.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Used when Settings.System.canWrite is false: OK opens the system write-settings screen for
	 * this package, and onActivityResult resumes the stored request when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands a loaded playlist to the service while keeping the track it is on. If the service
	 * holds a different list, nothing happens; if it holds a different copy of the same list, the
	 * current index is carried across before the new playlist replaces it.
	 */
	private void setPlaylistFromService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaults();
				// An equal playlist needs no index work; only the playback state is copied below.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item still matches what is playing;
					// otherwise the playing item is looked up in the new list, first by item and
					// then by uri. Example: service index 4 no longer matches, the playing item is
					// found at 6, so 6 becomes current.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, which the context menu
				// reads through playlist.state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view lookup is cached; playTrack and onStop null the cache so the next call looks the
	 * view up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return false;
	}

	/**
	 * Marks the track current locally, then, only if the adapter returns the item and the service
	 * exists, gives the service this playlist and starts it at that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (a != null) {
			item = a.getItem(trackIndex);
		}
		else {
			item = null;
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent =
				new Intent(audioService.getPlayAction(), null,
						   this, audioService.getClass());
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// A non-negative cache index for the uri is sent as SEEK_TO, so playback starts
				// from the saved position.
				int seekPosition = audioCacheService.getCacheIndex(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);

			trackTitleView = null;

			// The same Intent also binds when the service is not bound yet; the connection
			// callback then reconciles the playlists.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, item at a valid index, not a live
	 * stream, and for TYPE_RINGTONE a device with telephony; each failure shows its own toast.
	 * Only when all pass is the item, folder and type handed to SetRingtoneService, whose result
	 * is broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									  getRingtoneTypeName(ringtoneType)),
									  Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private static boolean allowsRemoteControl() {
		return true;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Throws for any other value; every caller here passes one of the three RingtoneManager
	 * constants.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:      return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:  return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:         return getString(R.string.alarm_sound);
		default:                                 throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static String getPodcastEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Has the manager service rebuild the playlist from the four resource arrays and save the
	 * result to the JSON file. The expander's id, modes and detail activity are stored as the
	 * manager's current playlist before the Intent goes out. The refresh animation started here
	 * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast11973_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id string as the playlist onCreate builds from resources.
		builder.playlistId = "Podcast11973/podcast_playlist_32";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11973_Episode";
		Podcast11973_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11973_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11973_track_titles);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11973_track_descriptions);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11973_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
						"Podcast11973_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use; later calls only swap its playlist and data source.
	 * Pending auto-play starts only while the service is stopped, or is paused on a different
	 * playlist, so it never interrupts this playlist's playback. autoPlayTrack is dropped either
	 * way. autoPlayPending is dropped once both playlist and service are present.
	 */
	private void refreshAdapter() {
		// onCreate can call this before anything else exists, so a missing list view simply ends
		// it.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast11973));
		}
		else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
				if (audioCacheService != null) {
					a.setCacheSource(audioCacheService);
				}
			}
		}

		// The scroll position is read from preferences each time, so after a refresh the list
		// returns to the saved first visible row.
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: with the service paused on another list and autoPlayTrack 2, track 2
				// starts; paused on this list, nothing starts and the request is still dropped.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isCurrent =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			else {
				// No auto-play request: return before clearing autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the listIndex preference, 0 by default, that savePlaylistState wrote.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Saves the first fully visible row, the playback state name and the current track to this
	 * activity's preferences; it needs the layout manager, so nothing is saved before onCreate
	 * sets it.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as row 0.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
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

	/**
	 * Gates prev, next and the audio broadcasts: they act on the service only while it holds this
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so true.
	 */
	private boolean canWriteSettings() {
		return
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * Each call starts a fresh CacheUpdateTask and keeps only the newest in cacheUpdateTask, which
	 * onStop cancels.
	 */
	private void startCacheUpdate() {
		cacheUpdateTask = new CacheUpdateTask();
		if (cacheUpdateTask != null) {
			cacheUpdateTask.execute();
		}
	}

	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
	 * which blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshIndicatorActive = false;
		}
		else {
			// the menu isn't ready yet; start once it is created
			refreshIndicatorActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshIndicatorActive = false;
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot; the Intent only
	 * names the file. The resulting PLAYLIST_SAVED broadcast has no effect here.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.action.SAVE", null,
										  this, Podcast11973_PlaylistManager.class);
		serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
							   "Podcast11973_playlist.json");
		Podcast11973_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Negative indexes are ignored. The Intent carries only TRACK_INDEX, so the playlist goes
	 * through the manager's static slot, and the Intent is handed to AdLoadCallback instead of
	 * being started here.
	 */
	@Override
	public final void onEpisodeClick(int episodeIndex) {
		if (episodeIndex < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast11973_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", episodeIndex);
		Podcast11973_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	/**
	 * Builds the per-item menu; the group id selects the action in onContextItemSelected and the
	 * item id carries the track index. Remote items not yet cached get download, cancel, stream
	 * and playback entries by cache status; other items get play, pause, stop by playlist state
	 * plus delete. These entries appear only while the cache service is bound; share is added
	 * independently.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isCurrentTrack = true;
				if ((item != null) && item.isRemote() && !item.isLocalFile() &&
					!audioCacheService.isFileCached(item.uri)) {
					if (downloadMenuEnabled) {
						CacheItem.CacheStatus status;
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; "download and play" is also hidden while
						// streaming.
						boolean canDownload =
							((audioCacheService != null) &&
							 ((status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED) &&
							 (status != CacheItem.CacheStatus.DOWNLOADING) &&
							 (status != CacheItem.CacheStatus.DOWNLOADED) &&
							 (status != CacheItem.CacheStatus.PLAYING));
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					if ((audioCacheService != null) &&
						(audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus;
					boolean canStream =
						((audioCacheService != null) &&
						 ((streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING) &&
						 (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
						 (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
						 (streamStatus != CacheItem.CacheStatus.PLAYING));
					if (canStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					// isCurrentTrack stays true only when the service holds this playlist and the
					// row is its current index.
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(index)) {
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Rewind appears for the current track once its position is past 0, or for
					// another track when its saved cache position is above 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getCacheIndex(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ||
						!playlist.isCurrentIndex(index)) {
						isCurrentTrack = false;
					}
					AudioService.PlaybackState state = playlist.state;
					// Play shows for any non-current row, and for the current row unless the
					// playlist state is Playing.
					if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if ((state == AudioService.PlaybackState.Playing) ||
							(state == AudioService.PlaybackState.Preparing)) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getCacheIndex(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for files present in the cache.
					if ((item != null) && audioCacheService.isFileCached(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11973_activity_title);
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
	 * Class names of the screens this one may return to, read from a string-array resource.
	 */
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

	/**
	 * Back from the write-settings screen: if writing is now allowed and a request is stored,
	 * retry it, which then checks storage permission; otherwise drop the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the on-screen transport buttons and the repeat indicator; play, pause and stop go to
	 * the service whenever it exists, while prev and next drive the service only when it plays
	 * this list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		Intent intent;
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent =
					new Intent(audioService.getPlayAction(), null,
							   this, audioService.getClass());
				// Plays the playlist's current index, or index 0 without a playlist.
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
				startService(intent);

				getPodcastEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent =
					new Intent(audioService.getPauseAction(), null,
							   this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent =
					new Intent(audioService.getStopAction(), null,
							   this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service plays this list, prev goes to it; otherwise only this playlist's
			// cursor moves and the rows redraw, without starting playback.
			if (isPlayingThisPlaylist()) {
				intent =
					new Intent(audioService.getPrevAction(), null,
							   this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			// Same split as prev: the service advances when it plays this list, otherwise the
			// local cursor moves with reason MANUAL.
			if (isPlayingThisPlaylist()) {
				intent =
					new Intent(audioService.getNextAction(), null,
							   this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode nextMode;
			String text;
			nextMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					   Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			text = (nextMode == Playlist.ShuffleMode.SHUFFLE) ?
				   getString(R.string.audio_shuffle_is_on) :
				   getString(R.string.audio_shuffle_is_off);
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode nextMode;
			String text;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it starts
			// from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				nextMode = Playlist.RepeatMode.ONE_TRACK;
				text = getString(R.string.repeating_current_song);
				break;

			case ONE_TRACK:
				nextMode = Playlist.RepeatMode.ALL_TRACKS;
				text = getString(R.string.repeating_all_songs);
				break;

			case ALL_TRACKS:
				nextMode = Playlist.RepeatMode.OFF;
				text = getString(R.string.repeat_is_off);
				break;

			default:
				return;
			}

			setRepeatMode(nextMode, text);
		}
	}

	/**
	 * Dispatches on the group ids set in onCreateItemContextMenu, using the item id as the track
	 * index. Item id -1 and unknown groups go to the superclass; every handled group returns true
	 * even when its guards let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			// Write-settings access is needed first and storage permission second; either path
			// remembers the track so the request can finish later.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
				}
				else {
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
				}
			}
			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATIONS, itemId);
				}
				else {
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATIONS, itemId);
				}
			}
			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
				}
				else {
					requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
				}
			}
			break;

		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = buildShareText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
											 ActivityUtils.getAppName(this, themeIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(Podcast11973.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Podcast11973.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && audioItem.isRemote() &&
					!audioItem.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from reusing an earlier one's
					// extras.
					int requestCode = RequestCodes.next();

					PendingIntent pendingIntent =
						buildPendingPlayIntent(
							this, playlist, itemId, audioItem.title,
							requestCode);

					if (pendingIntent != null) {
						// With the cache service bound the download starts directly; otherwise an
						// Intent carries the uri, the autoplay flag and the play PendingIntent to
						// start it.
						if (audioCacheService != null) {
							audioCacheService.startDownloadWithOptions(
								audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}
						getPodcastEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(Podcast11973.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && audioItem.isRemote() &&
					!audioItem.type.isLiveStream()) {
					// Download without playback: a direct call when bound, or a DOWNLOAD Intent
					// with AUTOPLAY false.
					if (audioCacheService == null) {
						Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
					else {
						audioCacheService.startDownload(audioItem.uri, false);
					}
				}
			}
			break;

		case 13:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			// Stream (14) and play (15) both start the track through playTrack.
			playTrack(itemId);
			getPodcastEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause acts only when the row is the service's current track in this playlist, the
			// same rule that put the entry in the menu.
			if ((audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPauseAction(), null,
										   this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if ((audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getStopAction(), null,
										   this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			// Rewind clears the saved cache position for the row, also seeking to 0 when it is the
			// track being played; the list redraws only when something was reset.
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Delete goes to the bound cache service, or through a DELETE Intent that starts it
			// when not bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
														  getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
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

		return true;
	}

	/**
	 * Restores dialog and refresh state from the bundle, reads the auto-play extra on a fresh
	 * start only, then picks the playlist source. If the manager is idle, an expandable playlist
	 * is requested from the service and a plain one is built from resources at once; if it is
	 * busy, only flags and the refresh animation are set and the playlist arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11973_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ActivityUtils.getThemeColor(this);
		}

		boolean showingOrGettingTrackInfo;
		if (savedInstanceState != null) {
			showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingTrackInfo;
			// Keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means the progress dialog was up; when the managed dialog is shown
			// again, onPrepareDialog starts a new lookup for it.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingOrGettingTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			refreshIndicatorActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingOrGettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Podcast11973_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Podcast11973_track_types,
										   R.array.Podcast11973_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Example: a fresh start passes 86400000 ms, a 24-hour maximum age; a recreated
				// screen whose track info dialog was showing or loading passes 0.
				loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Podcast11973/podcast_playlist_32";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Podcast11973_track_files,
					R.array.Podcast11973_track_titles,
					R.array.Podcast11973_track_descriptions,
					R.array.Podcast11973_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11973_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Chained assignment: both flags get the same expandability result.
				needRefresh = playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast11973_track_types,
											   R.array.Podcast11973_track_files);
			}
			if (Podcast11973_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog fills or starts them
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog =
				new AlertDialog.Builder(this).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
				).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				).
				create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops a running lookup and removes the dialog, so the
			// next request creates a new one.
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
			);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareOptionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; an animation requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshIndicatorActive) {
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
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled so its callback no longer drives dialogs on this
		// screen.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consumed = true;
		switch (item.getItemId()) {
		// Opens the episode screen only when the service plays this playlist and it has a current
		// index, the same rule that sets the item's visibility; otherwise a no_current_track
		// toast.
		case R.id.goto_current_track:
			if ((playlist != null) && (audioService != null)) {
				boolean isCurrent =
					playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isCurrent && (trackIndex != -1)) {
					intent = new Intent(this, Podcast11973_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast11973_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					break;
				}
			}
			Toast.makeText(Podcast11973.this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.refresh:
			// The scroll position is saved first, because refreshAdapter restores it when the
			// expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();
			getPodcastEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				consumed = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				consumed = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				consumed = false;
			}
			break;

		case R.id.share:
			// Share prefers the service's now-playing text plus the playing item's uri while the
			// service is active, then this playlist's current item, and finally the app name.
			String text = "";
			if ((audioService != null) && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				// The no_track string is not shared as a title.
				if ((title != null) && (title.length() > 0) &&
					!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = buildShareText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
								 ActivityUtils.getAppName(this, themeIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			consumed = false;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			consumed = false;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
				startService(intent);
			}
			break;

		default:
			consumed = false;
			break;
		}

		// Items not handled here, including both shuffle choices, go to the superclass.
		return consumed ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves scroll position and playlist state on every pause, so restoreScrollPosition finds
		// current values.
		savePlaylistState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Refills the reused view each time it is shown. Each optional section (artist, album,
			// year, stream info, description) shows its heading, divider and text only when the
			// text is non-empty; otherwise all three are set to GONE.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv;
				View lineView;
				View headingView;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						tv.setText(trackInfoTitle);
					}
					else {
						// An empty or missing title shows the track_has_no_title string instead of
						// a blank line.
						tv.setText(R.string.track_has_no_title);
					}
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the new description text has
							// been laid out.
							sv.post(
								new Runnable() {
									@Override
									public final void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								}
							);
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts the lookup for pendingTrackItem that the progress dialog waits on. Live streams
		// use StreamInfoTask, unless their url already failed once. Bundled assets are read
		// through a file descriptor, and everything else goes to MetadataTask. Each path ends
		// in showTrackInfo or the metadata callback, which remove this dialog and open
		// DIALOG_TRACK_INFO.
		case DIALOG_GETTING_TRACK_INFO: {
			// The field is read once into a final local so the callbacks below keep this item even
			// after the field is cleared.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(ShoutcastInfo info) {
									if (info == null) {
										// remember the stream so it is not queried again
										lastBadHtml = trackItem.uri;
									}
									showTrackInfo(trackItem, info);
								}
							}
						);
						currentTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
					else {
						// A stream that already failed skips the network lookup and shows only the
						// playlist's own title and description.
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
					break;
				}

				pendingTrackItem = trackItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(String title, String album, String artist, String year) {
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// A non-empty metadata title wins; otherwise the playlist title is used.
						trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					currentTask = assetInfoTask;
					try {
						String filePath = trackItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when it is set: folder
						// "audio" and uri "t.mp3" open "audio/t.mp3".
						String assetPath = ((folder != null) && !"".equals(folder)) ?
							folder + "/" + filePath : filePath;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					}
					catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(
								new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(trackItem, ShoutcastInfo.empty());
									}
								}
							);
						}
					}
					break;
				}

				MetadataTask urlMetadataTask = new MetadataTask(callback);
				currentTask = urlMetadataTask;
				urlMetadataTask.execute(new String[] { trackItem.uri });
			}
			else {
				// Nothing to look up, so the progress dialog is removed through a post that runs
				// after this prepare call returns.
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					);
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isCurrent =
					playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				visible = (isCurrent && (trackIndex != -1));
			}
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults counts as denied. The pending request is cleared after every
		// result, including codes passed on to the superclass.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATIONS:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists re-sync on return: EXPANDED status expands again, SAVED
		// reloads with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11973_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is written only while the info
	 * dialog shows; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshIndicatorActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers four local receivers, each guarded by a flag or null check
	 * so a repeated onStart does not add them twice; onStop undoes each of them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null,
									   this, AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			// Only binds, with action START; playTrack and the play button start the service with
			// play Intents.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
									   getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_ADJUST_WITH_ACTIVITY lets its importance follow this activity's.
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
				BIND_AUTO_CREATE|BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheBound && (audioCacheService != null)) {
			// Already bound, so only the file selection done on connect is repeated.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11973_cache.dat");
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioCacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast11973_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		if (a != null) {
			a.setCacheSource(null);
		}

		// A save is requested before unbinding, while audioCacheService still holds the bound
		// instance.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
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

		// Cached views are dropped; setTrackTitle and setTimeCurrent look them up again when
		// needed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int themeColorAlpha, int toolbarColorAlpha) {
		// -1 means no swatch color was found, so the previous toolbar color is kept.
		if (themeColorAlpha != -1) {
			this.toolbarColor = themeColorAlpha;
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
	 * Receives SetRingtoneService results; both the success and error actions are accepted and
	 * leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces this screen's
	 * one, a failed load starts an expand, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasCurrent is taken before playlist is replaced, because isSamePlaylist compares
				// against the old instance. It is true when the service has no playlist or holds
				// this screen's one. In either case the service is given the freshly loaded
				// playlist below.
				boolean wasCurrent =
					((audioService != null) &&
					 ((audioService.getPlaylist() == null) ||
					  (audioService.getPlaylist().isSamePlaylist(playlist))));
				// The modes come from getRepeatMode and getShuffleMode, so a loaded playlist gets
				// repeat OFF and SEQUENTIAL shuffle.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through its static slot, not through the
				// broadcast Intent.
				Playlist currentPlaylist = Podcast11973_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);
					refreshAdapter();
					// The loaded playlist is saved straight back, now carrying the applied modes.
					savePlaylist();
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayEnabled();
					isSeekBarEnabled();
					allowsRemoteControl();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file could not be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded playlist, except that nothing is saved here,
				// since expandPlaylist already asked the manager to save after expanding.
				boolean wasCurrent =
					((audioService != null) &&
					 ((audioService.getPlaylist() == null) ||
					  (audioService.getPlaylist().isSamePlaylist(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Podcast11973_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);
					refreshAdapter();
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					allowsRemoteControl();
					supportInvalidateOptionsMenu();
				}

				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name the enum does not contain.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// stop the refresh animation so it doesn't spin forever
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
	 * Keeps the list in step with the cache service: status changes and loaded cache files redraw
	 * the rows, deletions of this playlist's items raise a toast, and errors show the service's
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			allowsRemoteControl();
			String action = intent.getAction();
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String downloadedUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((downloadedUri != null) && (downloadedUri.length() > 0) &&
					(playlist != null)) {
					playlist.indexOfUri(downloadedUri);
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String deletedUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if ((deletedUri != null) && (deletedUri.length() > 0) &&
					(playlist != null) &&
					(playlist.indexOfUri(deletedUri) != -1)) {
					Toast.makeText(Podcast11973.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				// Only the two cache files this screen uses start a new status pass.
				if ((filename != null) &&
					(filename.equals("audio_cache.dat") ||
					 filename.equals("Podcast11973_cache.dat"))) {
					startCacheUpdate();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast11973.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, so playback started from
	 * another screen does not move this seek bar or list.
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
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service pushes positions here; a missing extra reads as 0.
					int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(formatTime(seekPosition));
				}
				else {
					isSeekBarEnabled();
				}
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				// An error replaces the track title text, which is saved and restored through
				// statusText.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache status of every playlist item in line with the player and the files on disk
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		public CacheUpdateTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Runs off the main thread and reads the playlist and the audio service through fields,
			// which can change meanwhile. The cache service is read once, since onStop clears it.
			// The loop stops at the next item once the task is cancelled.
			boolean changed = false;
			final AudioCacheService audioCacheService = Podcast11973.this.audioCacheService;
			// Without both a playlist and the cache service nothing is checked and the result is
			// false.
			if ((playlist != null) && (audioCacheService != null)) {
				boolean storageMounted = StorageUtils.isStorageAvailable();
				boolean storageWritable = StorageUtils.isDownloadQueueEnabled();
				if (audioService != null) {
					// isCurrentItem is only used together with isCurrentPlaylist, so for another
					// list the empty item never marks a row as current.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() :
											AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (audioCacheService.hasItem(itemUri)) {
							CacheItem ci = audioCacheService.getCacheItem(itemUri);
							// An autoSave entry loses autoSave when storage is unmounted or its
							// file is missing; a plain DOWNLOADED entry gains autoSave when its
							// file is there and drops to NONE when it is not. Both cases count as
							// a change.
							if (ci.autoSave) {
								if (!(storageMounted && isCachedFilePresent(audioCacheService, ci.fileName))) {
									audioCacheService.setAutoSave(itemUri, false);
									changed = true;
								}
							}
							else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (storageMounted && isCachedFilePresent(audioCacheService, ci.fileName)) {
									audioCacheService.setAutoSave(itemUri, true);
								}
								else {
									audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus ciStatus = ci.status;
							// Queued downloads are restarted only when the download queue is
							// enabled and the item is a remote file, not a live stream.
							if (storageWritable && (ciStatus == CacheItem.CacheStatus.QUEUED)) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.startDownload(item.uri, false);
								}
							}
							else if (((ciStatus == CacheItem.CacheStatus.PLAYING) ||
									  (ciStatus == CacheItem.CacheStatus.STREAMING)) &&
									 (!isCurrentPlaylist || !isCurrentItem)) {
								// PLAYING or STREAMING on an item the service is not playing
								// becomes STOPPED, clearing marks left by earlier playback.
								audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// The item the service is on gets its live status: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves its status
						// alone. Example: the service paused on item 2 sets item 2 to PAUSED and
						// marks a change.
						if (isCurrentPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								audioCacheService.setStatus(itemUri,
									audioService.isStreaming() ?
									CacheItem.CacheStatus.STREAMING :
									CacheItem.CacheStatus.PLAYING);
								changed = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the file-presence checks run; playback
					// statuses are left alone.
					int count = playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						if (audioCacheService.hasItem(itemUri)) {
							CacheItem ci = audioCacheService.getCacheItem(itemUri);
							if (ci.autoSave) {
								// continue skips the changed flag for entries that are already
								// consistent.
								if (storageMounted && isCachedFilePresent(audioCacheService, ci.fileName)) {
									continue;
								}
								audioCacheService.setAutoSave(itemUri, false);
							}
							else {
								if (ci.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (storageMounted && isCachedFilePresent(audioCacheService, ci.fileName)) {
									audioCacheService.setAutoSave(itemUri, true);
								}
								else {
									audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// onPostExecute runs on the main thread; the rows redraw only when the pass changed
			// something and was not cancelled.
			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
}
