/*
 * Shows a podcast episode list, hands playback to AudioService and hands downloads to
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers. Because of this,
 * the service references are filled only by the connection callbacks, and every use checks them. A
 * loaded or expanded playlist arrives by broadcast from the playlist manager and is taken from the
 * manager's static current playlist. It is then synced with what the audio service plays and
 * pushed into the RecyclerView adapter. Taps, context menu choices and options turn into service
 * calls or intents, and CacheStatusSyncTask reconciles cache entries with disk and playback in the
 * background.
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
 * The activity is also the adapter's episode-click and context-menu listener, so row taps land in
 * onEpisodeClick and long presses land in onCreateItemContextMenu.
 */
public class Podcast11948 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so it is shared by every instance; when false, the download and download-and-play
	 * entries are left out of the context menu.
	 */
	private static boolean downloadOptionsEnabled = true;
	private Playlist playlist;
	private PlaylistSource playlistSource;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver downloadReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheStatusSyncTask cacheStatusSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose info lookup gave null; volatile makes a write
	 * from a lookup callback visible to the thread that next reads it.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean playFirstOnLoad;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private int toolbarSwatch;
	private String statusText;
	int themeId = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;

	private int cachedStateFlags = -536870913;
	private int savedStateFlags = -536870913;

	// Options
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareOption = true;

	private boolean timeVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * onPrepareDialog use it to touch dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	private static ParentChecker parentChecker = new ParentChecker();
	private int displayRotation = -1;

	// Track to start playing once the audio service connects
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Both connections get the service object through the binder's serviceReference.
			// audioService stays null until this runs, so every caller must check it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			// The service can outlive this activity, so three cases arise. If the service holds a
			// non-empty playlist that isSamePlaylist ours, its instance replaces ours, and the
			// current index and state follow playback. If it holds nothing, ours is handed to it.
			// If it plays another non-empty playlist, that playlist is left alone and only the
			// steps below run.
			if(playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// A fresh sync task reconciles cache statuses with what the service now plays; the
				// field is simply overwritten with the new task.
				cacheStatusSyncTask = new CacheStatusSyncTask();
				if(cacheStatusSyncTask != null) {
					cacheStatusSyncTask.execute();
				}
				// The flags are still set here only when refreshAdapter has not consumed them, for
				// example when the playlist loaded before the service connected. An explicit index
				// wins over playFirstOnLoad, and unlike refreshAdapter no stopped or paused check
				// is made.
				if(autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnLoad = false;
				}
				else if(playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}

	};

	/**
	 * audioServiceBound is set by the connection callback, while audioBindRequested marks a
	 * bindService call already made. onStart checks both before binding, playTrack checks only the
	 * bound flag, and onStop resets both after unbinding.
	 */
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean configChanging;

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The shared cache file is made current and this screen's own cache file is preloaded;
			// a later LOADED broadcast naming either file triggers a resync in
			// AudioCacheServiceReceiver.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast11948_cache.dat");
			// If the audio service already plays this playlist, it is marked active again.
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource(cacheService);
			}
			cacheStatusSyncTask = new CacheStatusSyncTask();
			if(cacheStatusSyncTask != null) {
				cacheStatusSyncTask.execute();
			}
		}

		// A lost cache service is detached from the adapter so rows stop querying it; cacheService
		// keeps its old reference until onStop nulls it.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistSource = null;
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheSource((PlaylistSource)null);
			}
		}

	};

	
	/**
	 * Flips the current-time label between visible and invisible on each tick; timeVisible holds
	 * the state to apply next, so two ticks make one full blink.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}

	});

	/**
	 * Copies the service's position into the seek bar and the time label, then reposts itself
	 * after 1000 ms while the service reports playing, so it stops on its own once playback pauses
	 * or ends. It does nothing while the service is unbound or the seek bar is null.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 is written to the seek bar as it is, and the label shows
					// 0:00 instead of a formatted time.
					if(position != -1) {
						seekBar.setProgress(position);
						if(currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if(currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
					else {
						seekBar.setProgress(position);
						if(currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if(currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent under the caller's request code.
	 * PendingIntents whose intents match and share a request code come back as the same object, so
	 * each play request needs its own code, as RequestCodes.next() gives.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds the PLAY action for AudioService with the track index, player type 2, the playlist
	 * id, the manager's action prefix and, when non-empty, the title. It also stores a
	 * PendingIntent for loading Podcast11948_playlist.json under PLAYLIST_LOAD_INTENT.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if(playlist != null) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11948_PlaylistManager.getActionPrefix());
		if(trackTitle != null && trackTitle.length() > 0) {
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle);
		}

		// The inner PendingIntent takes its own request code from RequestCodes.next() for the same
		// reason as the outer one.
		Intent loadIntent = Podcast11948_PlaylistManager.createLoadIntent(context, "Podcast11948_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Builds the share text: the title, then whichever of album, artist and formatted date exist
	 * in parentheses, then the uri, all passed through R.string.listening_to. For example, title T
	 * with album A gives "T (A) " plus the uri, and with album A and artist R it gives "T (A, R) "
	 * plus the uri. With no title, only the uri is used, and with neither the format receives an
	 * empty string.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if(track != null) {
			String title = track.title;
			if(title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += album;
						if(hasArtist) {
							title += ", " + artist;
						}
						if(hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if(hasArtist) {
						title += artist;
						if(hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else {
						if(hasYear) {
							Date date = DateParser.parse(year);
							title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					title += ")";
				}
				// Title is already non-empty in this branch, so the check always passes and a
				// space separates it from the uri.
				if(title.length() > 0) {
					title += " ";
				}
				title += track.uri;
				description = title;
			}
			else {
				String uri = track.uri;
				if(uri != null && uri.length() > 0) {
					description = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a request is
	 * for while a dialog, a permission prompt or the settings screen is open; the result, cancel
	 * and negative handlers reset both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Gates a sound request on WRITE_EXTERNAL_STORAGE. It is reached once system-settings access
	 * is available. Without storage access it shows a rationale dialog or asks the system
	 * directly, using the sound type 1 to 3 as the request code so that onRequestPermissionsResult
	 * can finish the job. With storage access it sets the sound at once.
	 */
	private void setSoundWithPermission(final int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch(button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast11948.this, new String[]{permission}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, permissionType);
			}
		}
		else {
			// Sound types: 1 = ringtone, 2 = notification, 4 = alarm
			switch(permissionType) {
				case 1:
					setAsSound(trackIndex, 1);
					break;
				case 2:
					setAsSound(trackIndex, 2);
					break;
				// Request type 3 maps to sound index 4 (alarm), matching getSoundTypeName, which
				// accepts only 1, 2 and 4.
				case 3:
					setAsSound(trackIndex, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons, so each caller's onClick switches on
	 * BUTTON_POSITIVE versus the rest. The cancel listener covers a back-press dismissal, which
	 * fires neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds
	 * under MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.action.LOAD", null, this, Podcast11948_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11948_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the lookup listeners and from the asset error path. It clears the pending task
	 * state at once, then on the main thread drops progress dialog 3, fills the info fields,
	 * resets the scroll to the top and shows dialog 2, whose onPrepareDialog reads those fields.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gains the current song after a blank line, and the info
	 * text lists status, listeners, peak, maximum and bitrate on separate lines. With null, or the
	 * instance ShoutcastInfo.empty() returns (compared by identity), the plain title is used and
	 * the text is empty, which hides the stream section.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String infoText;
		if(info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			infoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			infoText = "";
		}
		trackInfoShoutcast = infoText;
		// Artist, album and year are always reset to empty, so onPrepareDialog hides those three
		// sections; only title, stream info and description come from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only when the bound service holds a playlist that isSamePlaylist this one; the
	 * receivers and prev/next use it to decide whether service actions concern this screen.
	 */
	private boolean isPlaylistPlaying() {
		if(audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		else {
			return false;
		}
	}

	/**
	 * A uri counts as new unless it equals lastBadHtml, the last stream whose lookup failed; a
	 * null uri never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings. After confirmation it opens the system
	 * write-settings screen for this package, and onActivityResult with code 50 resumes through
	 * setSoundWithPermission.
	 */
	private void requestWriteSettings(final int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch(button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}

		});

	}

	/**
	 * This carries the playing position over into a newly loaded copy of a playlist. The copy only
	 * takes over when the service is playing this playlist, or when it plays a list that isSamePlaylist
	 * the new one.
	 */
	private void syncPlaylistState(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if(audioServicePlaylist != null) {
				Playlist.getDefaults();
				// When the service still plays a list that isEqualTo the activity's current
				// playlist, only the state copy below is done. When the service list is some other
				// list that is not the same playlist as the new one, the method returns without
				// handing anything over.
				if(!audioServicePlaylist.isEqualTo((Object)playlist)) {
					if(!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only when its list's item at that index is the
					// item being played. Otherwise, or at -1, the playing item is looked up in the
					// new list, first as an item and then by uri; if it is found at 5, index 5
					// becomes current. A result that isValidIndex rejects leaves the new list's
					// index as it was.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// State is copied whenever the service has a playlist, so rows reflect the
				// service's playback state; the new list is then handed to the service even when
				// it had none.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Loaded and expanded playlists get this value, so a repeat mode set on a previous playlist
	 * object is replaced by OFF.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences, and shows the optional message. One Toast
	 * is reused with new text, so quick taps update a single message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences soundBoardPrefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", 0);
		if(soundBoardPrefs != null) {
			SharedPreferences.Editor editor = soundBoardPrefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 (M) there is no runtime grant for system settings, so the result is true; from
	 * then on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * statusText keeps the shown text so that onSaveInstanceState can restore it; the view is
	 * looked up again when null, because onStop and playTrack drop the reference.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The index is set on the playlist and the item is taken from the adapter, and only then is
	 * the playlist handed to the service and the PLAY intent sent. Nothing is sent when the
	 * adapter has no item at that index or the service is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if(track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
			if(cacheService != null) {
				String uri = track.uri;
				// A value of 0 or more from getCacheIndex is sent as SEEK_TO; a negative value
				// starts the track with no seek extra.
				int pendingSeekTo = cacheService.getCacheIndex(uri);
				if(pendingSeekTo >= 0) {
					serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", pendingSeekTo);
				}
			}
			startService(serviceIntent);
			trackTitleView = null;
			// audioService is non-null here, so an unset bound flag means the connection dropped;
			// binding with the PLAY intent reconnects, and audioBindRequested stops onStart from
			// binding again.
			if(!audioServiceBound) {
				audioBindRequested = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn for external storage, a playlist, a valid item and a track that is not a live
	 * stream, and only then asks SetRingtoneService to store the track as sound 1, 2 or 4. Each
	 * failed check shows its own long toast. A ringtone is refused on devices without telephony,
	 * while notification and alarm sounds are not limited that way.
	 */
	private void setAsSound(int trackIndex, int soundIndex) {
		if(isExternalStorageMounted()) {
			AudioItem track = null;
			if(playlist != null) {
				if(playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if(track != null) {
					if(track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundIndex)), Toast.LENGTH_LONG).show();
					}
					else {
						if(isPhoneDevice() || soundIndex != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", soundIndex);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundIndex)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a PHONE_TYPE_NONE report marks the device
	 * as non-phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts the sound indexes 1, 2 and 4 that setAsSound receives; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
		switch(soundType) {
			case 4:
				id = R.string.alarm_sound;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 1:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it to the JSON file afterwards. A playlist built by the expander with this id, manual
	 * expand mode and repeat OFF is set as the manager's current playlist first. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11948_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast11948/podcast_playlist_0";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11948_Episode";

		Playlist tempPlaylist = expander.build();

		Podcast11948_PlaylistManager.setCurrentPlaylist(tempPlaylist);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11948_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11948_track_titles);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11948_track_descriptions);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11948_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11948_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, or gives the
	 * existing adapter the current playlist and cache service. It then restores the saved scroll
	 * row and consumes a pending autoplay once the service is bound.
	 */
	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11948));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if(playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or is paused on another playlist,
			// so ongoing playback is never interrupted. Launched with AutoPlayTrack 4 while
			// another playlist is paused, track 4 plays; if anything is playing, nothing changes.
			// Either way the request is cleared.
			if(autoPlayTrackIndex >= 0) {
				boolean correctPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && ! correctPlaylistPlaying)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				playFirstOnLoad = false;
			}
			else if(playFirstOnLoad) {
				boolean correctPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && ! correctPlaylistPlaying)) {
					playTrack(0);
				}
				playFirstOnLoad = false;
			}
		}
	}

	/**
	 * Returns SEQUENTIAL; the chain through playlist.shuffleMode, the service's mode and a final
	 * SEQUENTIAL applies only when the starting value is null.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if(playbackOrder == null) {
			if(playlist != null) {
				playbackOrder = playlist.shuffleMode;
			}
			else {
				if(audioService != null) {
					playbackOrder = audioService.getShuffleMode();
				}
				else {
					playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playbackOrder;
	}

	/**
	 * Reads only listIndex from the activity's private preferences, defaulting to 0, and scrolls
	 * there; the stored player state and current track are not read here.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				((LinearLayoutManager)layoutManager).scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row as listIndex, plus the playlist's state name and current
	 * index; nothing is stored when the layout manager is null.
	 */
	private void saveScrollPosition() {
		if(layoutManager != null) {
			int firstIndex = ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list or a row taller than the
			// screen, so 0 is stored instead.
			if(firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu; until then progressWhenReady records
	 * the request, and the menu callback starts the spinner once it finds the item.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The manager saves its static current playlist, so this playlist is placed there before the
	 * SAVE intent goes out.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.action.SAVE", null, this, Podcast11948_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11948_playlist.json");
		Podcast11948_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// *** PUBLIC ***

	@Override
	public final void onEpisodeClick(int trackIndex) {
		// Opens the episode detail screen for a tapped row; negative indexes are ignored. Only the
		// index travels in the intent, so the playlist is published through the manager's static
		// current playlist, and the start goes through AdLoader.showThen instead of startActivity.
		if(trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast11948_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast11948_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}

	/**
	 * Builds a per-track menu where the group id names the action and the item id carries the
	 * track index, and onContextItemSelected splits the two apart again. Download, stream,
	 * transport and delete entries need the cache service; without it, only the share entry can be
	 * added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);
			if(track != null) {
				menu.setHeaderTitle(track.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(cacheService != null) {
				boolean currentTrack = true;
				// Remote tracks that are not local files and not yet cached get download and
				// stream entries based on their cache status; any other track goes to the
				// play/pause/stop branch below.
				if(track != null && track.isRemote() && !track.isLocalFile() && !cacheService.isFileCached(track.uri)) {
					if(downloadOptionsEnabled) {
						CacheItem.CacheStatus status = cacheService.getStatus(track.uri);
						// Downloading is offered for any status except QUEUED, DOWNLOADING,
						// DOWNLOADED and PLAYING; while the track is STREAMING, only the plain
						// download is added, without download-and-play.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
						if(canDownload) {
							if(cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if(cacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = cacheService.getStatus(track.uri);
					boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
					if(canStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					// currentTrack means the service plays this playlist and this row is its
					// current index. Pause needs playback, stop and rewind need playback or pause,
					// and a row that is not current offers rewind only when its cache index is
					// above 0.
					if(audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
						currentTrack = false;
					}
					if(currentTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if(currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getCacheIndex(track.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if(audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
						currentTrack = false;
					}
					// For local or cached tracks the playlist's copied state decides. Play shows
					// unless this track is playing, pause shows while playing or preparing, stop
					// shows unless stopped, and delete shows whenever a cached file exists.
					AudioService.PlaybackState state = playlist.state;
					if(!currentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if(currentTrack) {
						if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(cacheService.getCacheIndex(track.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					if(track != null && cacheService.isFileCached(track.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid index, independent of the cache service.
			if(shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11948_activity_title);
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

	/**
	 * Request code 50 comes from the write-settings screen opened in requestWriteSettings. If
	 * access is now granted and a request is pending, it continues to the storage step; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play sends the playlist's current index, or 0 without a
	 * playlist, with player type 2; pause and stop forward their actions only when the service is
	 * bound.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			final int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if(playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// With the service playing this playlist, previous and next go through the
				// service; otherwise only the stored position moves and the rows redraw, so
				// nothing starts playing.
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) { // shuffle
				String toastMessage = "";
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}

			}
			else if(id == R.id.indicator_repeat) { // repeat
				String toastMessage = "";
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
				// OFF when there is no playlist; setRepeatMode applies, stores and announces the
				// result.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch(repeatMode) {
					case OFF:
						toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
						break;
					case ONE_TRACK:
						toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
						break;
					case ALL_TRACKS:
						toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches context menu choices, with the item id as the track index and the group id as the
	 * action. Sound actions go through the write-settings and storage permission steps. Download,
	 * delete and transport actions either call a bound service or fill intent, which is started
	 * after the switch. Group 6 starts the track info flow instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		// An item id of -1 is not treated as a track index and goes to the base class.
		if(trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if(groupId != 6) {
			Intent intent = null;
			switch(groupId) {
				// Each sound type acts only when its option flag is set; without system-settings
				// access the user is sent to grant it first, and the type and track wait in the
				// pending fields.
				case 1: // ringtone
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							setSoundWithPermission(1, trackIndex);
						}
						else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2: // notification
					if(notificationEnabled) {
						if(canWriteSettings()) {
							setSoundWithPermission(2, trackIndex);
						}
						else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3: // alarm
					if(alarmEnabled) {
						if(canWriteSettings()) {
							setSoundWithPermission(3, trackIndex);
						}
						else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				// An empty describeTrack result falls back to the app name; a missing playlist or
				// item shows an error toast and no share sheet.
				case 4: // share
					if(shareEnabled) {
						Intent shareIntent = null;
						String shareText = "";
						if(playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if(track != null) {
								shareText = describeTrack(track);
								if(shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Download and play builds a PLAY PendingIntent with a fresh request code and
				// hands it to the cache service with the download request. Without a bound cache
				// service the same request goes out as a DOWNLOAD intent with AUTOPLAY and
				// AUTOPLAY_INTENT extras. Tracks that are not remote, or are live streams, are
				// skipped.
				case 11:
					if(playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if(track != null) {
							if(track.isRemote() && !track.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent playIntent = getPlayPendingIntent(Podcast11948.this, playlist, trackIndex, track.title, requestCode);
								if(playIntent != null) {
									if(cacheService != null) {
										cacheService.startDownloadWithOptions(track.uri, false, true, playIntent);
									}
									else {
										Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", track.uri);
										serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
										startService(serviceIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Plain download calls the bound service directly; otherwise a DOWNLOAD intent
				// with AUTOPLAY false is left in intent for the shared startService after the
				// switch.
				case 12:
					if(playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if(track != null) {
							if(track.isRemote() && !track.type.isLiveStream()) {
								if(cacheService != null) {
									cacheService.startDownload(track.uri, false);
								}
								else {
									intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", track.uri);
									intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
								}
							}
						}
					}
					break;
				case 13:
					if(playlist != null) {
						if(cacheService != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if(track != null) {
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only on the service's current track of this playlist; for any
				// other row, intent stays null and nothing is sent.
				case 16:
					if(audioService != null) {
						boolean correctPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = correctPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
						if(currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
					break;
				case 17:
					if(audioService != null) {
						boolean correctPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = correctPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
						if(currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
					break;
				// Rewinding the playing track seeks it to 0 and sets the track's cache size to 0.
				// A track that is not current can only have its cache size reset, which needs the
				// cache service. The list redraws only when one of these happened.
				case 18:
					if(audioService != null && playlist != null) {
						boolean rewound = false;
						boolean correctPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentTrack = correctPlaylistPlaying && playlist.isCurrentIndex(trackIndex);
						if(currentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
							}
							rewound = true;
						}
						else {
							if(cacheService != null) {
								cacheService.setCacheSize(playlist.getUri(trackIndex), 0);
								rewound = true;
							}
						}
						if(rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if(playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if(track != null) {
							if(cacheService != null) {
								cacheService.deleteCached(track.uri);
							}
							else {
								intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", track.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);

			}
			// Cases that reach a service by intent leave it here, and the rest leave it null, so
			// at most one intent is sent per choice.
			if(intent != null) {
				startService(intent);
			}
		}
		else {
			// view track info
			if(playlist != null) {
				// Group 6 stores the item in gettingTrackInfoItem and opens progress dialog 3;
				// onPrepareDialog then starts the lookup that fits the track type.
				AudioItem track = playlist.getItem(trackIndex);
				if(track != null) {
					gettingTrackInfoItem = track;
					showDialog(3);
				}
			}
		}
		return true;
	}

	/**
	 * Sets up the list and restores track-info and refresh state from a saved bundle. It takes an
	 * autoplay index only on a first launch. It then starts a playlist load or builds a fixed
	 * playlist from resources, and does not start a load while the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11948_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1) {
			themeId = ActivityUtils.getThemeColor(this);
		}

		boolean needUpdatePlaylist = false;
		// An info dialog that was open, or a lookup that was pending, sets needUpdatePlaylist,
		// which makes the load below use a maxAge of 0.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needUpdatePlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfoItem != null) {
				needUpdatePlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only without a saved bundle, so a recreation does not play the
		// track a second time.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;
		if(!Podcast11948_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11948_track_types, R.array.Podcast11948_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Refresh playlist every 24 hours
				long maxAge = showingTrackInfo || needUpdatePlaylist ? 0 : 24 * 60 * 60 * 1000;
				// A normal start passes 86,400,000 ms (24 x 60 x 60 x 1000); a restored info
				// dialog or pending lookup passes 0.
				loadPlaylist(maxAge);
			}
			else {
				// A track list that cannot expand is built in place from the four resource arrays,
				// with no manager round trip, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast11948/podcast_playlist_0";
				expander = expander.fromResources(this, R.array.Podcast11948_track_files, R.array.Podcast11948_track_titles, R.array.Podcast11948_track_descriptions, R.array.Podcast11948_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11948_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, expandability is recomputed only on a fresh start,
			// because a bundle already restored it. The spinner shows if an expand is running, and
			// the result arrives through PlaylistManagerReceiver.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11948_track_types, R.array.Podcast11948_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast11948_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Get the screen rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info from an inflated layout, and its OK button and its cancel both
	 * clear showingTrackInfo, so a recreation does not reopen it. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the running lookup and removes the dialog, so the next
	 * showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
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
	 * Share is pinned as an always-visible action with its icon, or removed when disabled. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
	 * menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(showShareOption) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the pending item and the service reference; unbinding is
	 * left to onStop.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled cases return true. Unhandled ids, the shuffle items and the repeat items with no
	 * playlist fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// Opens the detail screen for the current track only when the service plays this
			// playlist and an index is set; otherwise a no-current-track toast shows, and the item
			// counts as handled either way.
			case R.id.goto_current_track:
				if(playlist != null && audioService != null) {
					boolean playlistPlaying = false;
					playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if(playlistPlaying && currentTrack != -1) {
						handled = true;

						Intent intent = new Intent(this, Podcast11948_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast11948_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
					}
				}
				if(!handled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.preferences:
				handled = true;

				Intent intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);
				break;
			// The scroll row is saved first, so refreshAdapter can scroll back to it once the
			// expanded playlist arrives.
			case R.id.refresh:
				handled = true;
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			// Share text prefers the active service's now-playing text, skipping the no_track
			// placeholder, plus the current item's uri. Failing that, it describes the playlist's
			// current item, and the app name is the last fallback.
			case R.id.share:
				handled = true;
				String shareText = "";
				if(audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if(track != null) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += track.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.stop:
				handled = true;
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and current track on every pause and clears the configChanging flag set
	 * in onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream info, description) shows
	 * its heading, divider and text only when its field is non-empty, and is GONE otherwise, so
	 * empty sections take no space. A missing title shows the track_has_no_title text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			// For dialog 3 the track type picks the lookup: StreamInfoTask for live streams,
			// AssetInfoTask for assets and MetadataTask for the rest. Each path returns after
			// starting its task, and the task's listener later calls showTrackInfo.
			final AudioItem track = gettingTrackInfoItem;
			if(track != null) {
				if(track.type.isLiveStream()) {
					// A stream whose last lookup gave null is not queried again, and the dialog
					// opens with empty stream info; a null result from a new lookup records the
					// uri in lastBadHtml.
					if(isNewHtml(track.uri)) {
						gettingTrackInfoItem = track;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastInfo info) {
								if(info == null) {
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, info);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}
				gettingTrackInfoItem = track;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(ShoutcastInfo info) {
						showTrackInfo(track, info);
					}
				};
				// Asset paths are joined with the playlist folder when one is set, so folder a and
				// uri b.mp3 give a/b.mp3. If the asset cannot be opened, the task is dropped and
				// empty info is shown through the main handler.
				if(track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if(mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				MetadataTask fileTask = new MetadataTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{track.uri});
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog is removed
			// on the next main-loop pass.
			if(mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * The go-to-current-track item is visible under the same test onOptionsItemSelected applies:
	 * the service plays this playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			boolean visible = false;
			if(playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if(playlistPlaying && currentTrack != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed to requestPermissions, with 3 mapped to
	 * sound index 4; a denial sets nothing. The pending fields are cleared afterwards for every
	 * code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int permissionType, String permissions[], int[] grantResults) {
		switch(permissionType) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(permissionType, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A restarted expandable screen repeats the manager step that matches the recorded status. An
	 * EXPANDED playlist is expanded again, and a SAVED one is reloaded with a 24-hour maximum age;
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11948_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				// Refresh playlist every 24 hours
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Stores the dialog fields, refresh flags and status text for onCreate to restore. The scroll
	 * offset is read from the live dialog only while it is showing; otherwise none is stored, and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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
	 * Marks a configuration change in configChanging; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the default play mode, binds the audio and cache services unless they are already
	 * bound or requested, and registers the four receivers; onStop undoes each step. The cache
	 * service is also started, so it keeps running after unbinding, and BIND_IMPORTANT raises its
	 * priority while bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if(!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else {
			// A cache service that stayed bound is pointed back at the shared file and this
			// screen's file, as a new connection would be.
			if(cacheBound && cacheService != null) {
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast11948_cache.dat");
			}
		}
		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the field after unregistering, so every start after a stop registers each receiver once.
		if(downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new AudioCacheServiceReceiver();
			if(downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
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
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * sync, unbinds both services, asks the cache service to save, unregisters all receivers and
	 * hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable && !Podcast11948_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheStatusSyncTask != null) {
			cacheStatusSyncTask.cancel(true);
			cacheStatusSyncTask = null;
		}
		if(audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		// The adapter drops its cache source before unbinding, so rows drawn while stopped do not
		// query the service this activity is releasing.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheSource((PlaylistSource)null);
		}
		// requestSave runs before cacheService is nulled below, so it receives the bound instance,
		// or null if the cache never connected.
		AudioCacheService.requestSave(this, cacheService);
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if(downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Keeps a toolbar text color; -1 means none and leaves the previous value.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTextColor, int themeId) {
		if(swatchTextColor != -1) {
			toolbarSwatch = swatchTextColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//*** INTERNAL ***

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles playback broadcasts, but only while the service plays this playlist. State
		 * changes redraw all rows, position changes move the seek bar and the time label, and an
		 * error message replaces the track title; now-playing and track-change broadcasts take no
		 * action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistPlaying = isPlaylistPlaying();
			if(!playlistPlaying) {
				return;
			}
			if("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
				intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					final int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * State changes redraw the list, and deleting one of this playlist's files shows a toast. A
	 * LOADED broadcast for either cache file starts a new sync task and redraws, and an error
	 * message appears as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast11948.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11948_cache.dat"))) {
					cacheStatusSyncTask = new CacheStatusSyncTask();
					if(cacheStatusSyncTask != null) {
						cacheStatusSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast11948.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Adopts playlists produced by the playlist manager and keeps the service and the spinner in
	 * step with its results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean serviceWasPlaying = false;
			String action = intent.getAction();
			if("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceWasPlaying is computed before the field is replaced, because it compares
				// the service's list with the old playlist; a service with no playlist counts as
				// playing this one, so it gets the new list too.
				serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist tempPlaylist = Podcast11948_PlaylistManager.getCurrentPlaylist();
				if(tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistState(playlist);
					refreshAdapter();
					// A loaded playlist is saved back right away; the expanded branch skips this
					// because its request asked the manager to save after expanding.
					savePlaylist();
					if(serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy came back, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist tempPlaylist = Podcast11948_PlaylistManager.getCurrentPlaylist();
				if(tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistState(playlist);
					refreshAdapter();
					if(serviceWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefreshProgress();
			}
			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING changes anything, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	/**
	 * Registered for ringtone-set and error broadcasts from SetRingtoneService; both actions are
	 * received without further handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and, while the audio
	 * service is bound, with what it plays. doInBackground returns whether any entry changed, and
	 * onPostExecute then redraws the list. It starts after either service connects and after a
	 * cache file loads, and onStop cancels it.
	 */
	final class CacheStatusSyncTask extends AsyncTask {

		public CacheStatusSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The cache service field is read once, so the loop keeps one instance even if onStop
			// clears the field in the meantime.
			final AudioCacheService cacheService = Podcast11948.this.cacheService;
			boolean updateList = false;
			if(playlist != null && cacheService != null) {
				boolean sdCardAvailable = StorageUtils.isStorageAvailable();
				boolean downloadQueueEnabled = StorageUtils.isDownloadQueueEnabled();
				if(audioService != null) {
					boolean audioServicePlaylistSynced = false;
					audioServicePlaylistSynced = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentTrack = audioServicePlaylistSynced ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if(isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(trackIndex);
						if(track != null) {
							String uri = track.uri;
							boolean currentTrackPlaying = track.isSameAs(currentTrack);
							if(cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// An autoSave entry whose file is missing, or whose storage is
								// unavailable, loses autoSave. A DOWNLOADED entry without autoSave
								// gains it when its file exists and is reset to NONE when it does
								// not, and either way the list is marked for redraw.
								if(cacheItem.autoSave) {
									boolean cachedFileFound = sdCardAvailable && fileCachedOnDisk(cacheService, cacheItem.fileName);
									if(!cachedFileFound) {
										cacheService.setAutoSave(uri, false);
										updateList = true;
									}
								}
								else {
									if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cachedFileFound = sdCardAvailable && fileCachedOnDisk(cacheService, cacheItem.fileName);
										if(cachedFileFound) {
											cacheService.setAutoSave(uri, true);
										}
										else {
											cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										updateList = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With the download queue enabled, QUEUED remote items that are
								// not live streams are started again; a PLAYING or STREAMING mark
								// on anything other than the service's current track of this
								// playlist becomes STOPPED.
								if(downloadQueueEnabled && status == CacheItem.CacheStatus.QUEUED) {
									if(track.isRemote() && !track.type.isLiveStream()) {
										cacheService.startDownload(track.uri, false);
									}
								}
								else if(status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if(!audioServicePlaylistSynced || !currentTrackPlaying) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										updateList = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other service state,
							// continue skips the update and leaves the entry as the checks above
							// left it.
							if(audioServicePlaylistSynced && currentTrackPlaying) {
								CacheItem.CacheStatus status = null;
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
									else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								}
								else if(audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								}
								else {
									continue;
								}
								cacheService.setStatus(uri, status);
								updateList = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the disk checks run, and playback
					// statuses are left as they are.
					int trackCount = playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if(isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(trackIndex);
						if(track != null) {
							String uri = track.uri;
							if(cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.autoSave) {
									boolean cachedFileFound = sdCardAvailable && fileCachedOnDisk(cacheService, cacheItem.fileName);
									if(!cachedFileFound) {
										cacheService.setAutoSave(uri, false);
										updateList = true;
									}
								}
								else {
									if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean cachedFileFound = sdCardAvailable && fileCachedOnDisk(cacheService, cacheItem.fileName);
										if(cachedFileFound) {
											cacheService.setAutoSave(uri, true);
										}
										else {
											cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										updateList = true;
									}
								}
							}
						}
					}
				}
			}
			return updateList;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the task was not cancelled and an entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean)result;
			if(!isCancelled() && updateList) {
				if(recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * A file counts as cached only when the name is non-empty and the path from the cache
		 * service exists; a null service or an empty name gives false.
		 */
		private boolean fileCachedOnDisk(AudioCacheService cacheService, String destinationFilename) {
			return cacheService != null && destinationFilename != null && destinationFilename.length() > 0 && new File(cacheService.getFilePath(destinationFilename)).exists();
		}

	}

}
