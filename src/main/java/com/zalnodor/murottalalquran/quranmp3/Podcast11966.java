/*
 * Shows one podcast playlist as a scrolling list and controls its playback, downloads and ringtone
 * export through background services. onStart binds AudioService (playback) and AudioCacheService
 * (downloads and saved positions) and registers four local broadcast receivers; onStop saves state
 * and undoes all of it, so both services and receivers only exist between those calls. The
 * playlist either comes from the resource arrays directly in onCreate or arrives later through
 * Podcast11966_PlaylistManager, which loads or expands it and hands it over through a static slot
 * followed by a broadcast. Each incoming playlist goes to the adapter, the audio service and
 * CacheSyncTask, which reconciles per-track cache status with files on storage and the player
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
import android.content.res.AssetManager;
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
 * The list adapter calls back into this activity for episode taps and per-row context menus, and
 * the transport buttons in the layout call onClick.
 */
public class Podcast11966 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static switch that lets onCreateItemContextMenu offer the download entries; shared by every
	 * instance of the activity.
	 */
	private static boolean	downloadOptionsEnabled = true;
	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static ParentChecker		parentChecker = new ParentChecker();	
	/**
	 * Last text passed to setTrackTitle; it is saved under "StatusText" so onCreate can put the
	 * same title back after a configuration change.
	 */
	private String 						statusText;
	private AudioService 				audioService;
	private AudioServiceReceiver		audioServiceReceiver;
	/**
	 * cacheServiceBound becomes true only in cacheConnection.onServiceConnected, while
	 * cacheBindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind twice; onStop clears both.
	 */
	private boolean 					cacheServiceBound;
	private boolean 					cacheBindRequested;
	private AudioCacheService 			audioCacheService;
	private AudioCacheServiceReceiver 	cacheReceiver;
	private SetRingtoneReceiver			ringtoneReceiver;
	private PlaylistManagerReceiver		playlistReceiver;
	private LocalBroadcastManager 		localBroadcastManager;
	private CacheSyncTask				cacheSyncTask;
	private View						trackInfoView;
	/**
	 * The trackInfo* fields hold the text shown by the track-info dialog (id 2); they are filled
	 * by the info callbacks, read by onPrepareDialog and carried through onSaveInstanceState so a
	 * recreated activity can show the same dialog.
	 */
	int									trackInfoScrollY;
	String								trackInfoTitle;
	String 								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String 								trackInfoDescription;
	/**
	 * Track whose details are being fetched while the progress dialog (id 3) is up; it is saved as
	 * "GettingTrackInfo" and makes onCreate treat the restart as a refresh.
	 */
	AudioItem							pendingTrackItem;
	TrackInfoTask						trackInfoTask;	
	/**
	 * Compared with a live stream's uri by isNewBadHtml to decide whether stream info is fetched;
	 * restored from "LastBad7Html" in onCreate and written back in onSaveInstanceState.
	 */
	volatile String 					lastBadHtml;	
	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand; false means onCreate builds the playlist itself and onStop/onRestart skip the
	 * manager.
	 */
	private boolean 					playlistExpandable; 
	/**
	 * When true, the next refreshAdapter or player connection starts track 0; onCreate resets it
	 * to false and both consumers clear it once used.
	 */
	private boolean						pendingAutoPlay;
	private boolean						retainingConfig;
	protected RecyclerView 				recyclerView;
	protected LinearLayoutManager 		layoutManager;
	private MenuItem					refreshMenuItem;
	/**
	 * Records a refresh spin asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts the animation when it sees this flag.
	 */
	private boolean						refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu; true only for expandable playlists.
	 */
	private boolean						needRefreshAction;
	boolean 							showingTrackInfo;
	private Playlist 					playlist;
	private PlaylistSource			cacheSource;
    private SeekBar 					progressSeekBar;
    private TextView					currentTimeView;
    private TextView 					trackTitleView;
    private int							toolbarColor;
	/**
	 * -1 means the theme color has not been looked up yet; onCreate fills it once.
	 */
	int									themeColor = -1; 
	/**
	 * pendingSaveType (1 ringtone, 2 notification, 3 alarm) and pendingSaveTarget (track index)
	 * survive the permission round trips; -1 in both means nothing is waiting, and every accept,
	 * decline or result path resets them.
	 */
	private int							pendingSaveType = -1;
	private int							pendingSaveTarget = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType					playbackMode = PlayerType.STREAM;
	private Toast 						toast = null;
	private int							seekPosition = -536870913;
	private int							seekPositionBackup = -536870913;
	/**
	 * playerBound is set by playerConnection once connected, while playerBindRequested is set when
	 * bindService is called; together they stop onStart from binding twice.
	 */
	private boolean						playerBound = false;
	private boolean						playerBindRequested = false;	
	/**
	 * Context menu groups 1, 2 and 3 only act when the matching flag here is true.
	 */
	private boolean 					pendingRingtoneRequest = false;
	private boolean						pendingNotificationRequest = false;
	private boolean						pendingAlarmRequest = false;
	private boolean						shareEnabled = true;
	private boolean						showShareOption = true;
	private boolean						trackTimeVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from the info tasks'
	 * callbacks touch dialogs and fields on the main thread.
	 */
	private final Handler 				mainHandler = new Handler();
	private int 						displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * cleared once playTrackAt has been asked to start it.
	 */
	private int 						autoPlayTrack = -1;

	/**
	 * Wraps the play intent for the service; callers pass a fresh RequestCodes.next() value
	 * because Android treats PendingIntents that differ only in extras as the same one, so a
	 * shared code would let one track's play request replace another's.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, 
														String cacheKey, int requestCode) {
		PendingIntent pi = null;
		
		Intent i = buildPlayIntent(context, playlist, index, cacheKey);
		pi = PendingIntent.getService(context, requestCode, i, 0);		
			
		return pi;
	}
	
	/**
	 * Builds a PLAY intent aimed at AudioService carrying the track index, player type 2, the
	 * playlist id when there is a playlist, the manager's action prefix and, when non-empty,
	 * cacheKey as the title. A nested PendingIntent that loads "Podcast11966_playlist.json"
	 * through the manager is attached so the service has an intent for reloading the saved
	 * playlist file.
	 */
	static private Intent buildPlayIntent(Context context, Playlist playlist, int index, String cacheKey) {
		Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", 
			Podcast11966_PlaylistManager.getActionPrefix());
		if (cacheKey != null && !cacheKey.isEmpty()) {
			i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", cacheKey);
		}
		
		Intent loadIntent = Podcast11966_PlaylistManager.loadIntent(context, "Podcast11966_playlist.json");
		PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", pi);
		return i;
	}
	
	/**
	 * Builds the share message from a track: the title with a parenthesised album, artist and
	 * formatted date for whichever are non-empty, then a space and the uri. For example title
	 * "Al-Fatihah", album "Juz 1" and artist "Reciter" give "Al-Fatihah (Juz 1, Reciter) " plus
	 * the uri; with no title only the uri is used, and a null item leaves an empty string. The
	 * result is always formatted through R.string.listening_to.
	 */
	private String buildShareText(AudioItem item) {
		String trackTitle = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The separators depend on which parts exist: album first, then ", artist", then
				// ", date"; an artist alone starts the list, and a date alone is written with no
				// leading comma.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							Date d = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date d = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasYear) {
							Date d = DateParser.parse(year);
							title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
		
				if (title.length() > 0) {
					title += " ";
				}
			
				// The uri is appended even when it is null, because only the title is checked on
				// this path.
				trackTitle = title + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}

		trackTitle = getString(R.string.listening_to, trackTitle);
		
		return trackTitle;
	}

	/**
	 * Carries out a ringtone-type save only once WRITE_EXTERNAL_STORAGE is granted. Without the
	 * permission it either shows a rationale dialog first or asks straight away, and the
	 * permission request code is the save type itself, which is how onRequestPermissionsResult
	 * knows which of the three types to apply to pendingSaveTarget.
	 */
	private void saveWithPermission(int action, int index) {
		pendingSaveType = action;
		pendingSaveTarget = index;
		boolean needed = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			!= PackageManager.PERMISSION_GRANTED);
		if (needed) {
			// Android reports true here after the user has already declined once, so the
			// explanation is shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast11966.this, 
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
								pendingSaveType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// The negative button and any other choice drop the pending save so a
							// later permission result cannot act on it.
							pendingSaveType = -1;
							pendingSaveTarget = -1;
							break;
						}
					}
						
				}, new DialogInterface.OnCancelListener() {
						
					public void onCancel(DialogInterface dialog) {
						pendingSaveType = -1;
						pendingSaveTarget = -1;
					}
						
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					action);
			}
		} else {
			// 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch (action) {
			case 1:
				setRingtoneAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneAs(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// With the permission already held the save has been handed off, so the pending values
			// are cleared at once.
			pendingSaveType = -1;
			pendingSaveTarget = -1;
		}		
	}
	
	/**
	 * Asks the manager service to load the saved playlist JSON; maxAge is in milliseconds, where
	 * 86400000 is 24 hours and 0 is passed when onCreate is restoring an open or pending
	 * track-info dialog. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.action.LOAD", 
			null, this, Podcast11966_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", 
			"Podcast11966_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Finishes a live-stream info fetch: it clears the task state, then on the main thread
	 * dismisses the progress dialog (id 3), fills the dialog fields and shows the track-info
	 * dialog (id 2).
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
					
				public void run() {
					removeDialog(3);
					String prefix = System.getProperty("line.separator");

					// ShoutcastInfo.empty() is compared by reference as the marker for no stream
					// data; either a null info or that marker shows only the item title.
					if (info != null && info != ShoutcastInfo.empty()) {
						// When the stream reports a song, the title becomes the item title, two
						// line separators and the song, such as "Radio" then a blank line then
						// "Song name".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + 
							prefix + prefix + info.getSongTitle() : item.title; 
							
						StringBuilder sb = new StringBuilder();
						sb.append(getString(info.status != 0 
							? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(prefix);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(prefix);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(prefix);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(prefix);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream tracks carry no album, artist or year, so these are emptied and
					// onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = ""; 
					trackInfoYear = ""; 
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
	
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
					
			});
		}
	}
	
	/**
	 * The same click listener receives both OK and Cancel; callers tell them apart by the which
	 * value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, 
		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Returns false for a null uri and for the uri stored in lastBadHtml, true for any other uri;
	 * onPrepareDialog only starts a stream info fetch when it returns true.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !(html.equals(lastBadHtml));
	}
	
	/**
	 * Android 6.0 and later require the user to grant write-settings access, checked with
	 * Settings.System.canWrite; earlier versions always return true.
	 */
	private boolean canWriteSettings() {
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 
			Settings.System.canWrite(this) : true);
	}
	
	/**
	 * Saves the pending type and track, then asks the user to open the system write-settings
	 * screen for this package; that screen is started with request code 50, and onActivityResult
	 * checks the grant again before continuing with saveWithPermission.
	 */
	private void requestWriteSettingsThenSave(final int saveType, final int saveTarget) {
		pendingSaveType = saveType;
		pendingSaveTarget = saveTarget;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSaveType = -1;
					pendingSaveTarget = -1;
					break;
				}
			}
				
		}, new DialogInterface.OnCancelListener() {
				
			public void onCancel(DialogInterface dialog) {
				pendingSaveType = -1;
				pendingSaveTarget = -1;
			}
				
		});		
	}
	
	/**
	 * Opens the episode detail for a row; negative indexes are ignored. The playlist is placed in
	 * the manager's static loaded-playlist slot rather than in the intent, and the intent is
	 * handed to AdLoader.showThen inside an AdLoadCallback instead of being started here.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast11966_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast11966_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showThen(this, new AdLoadCallback(this, intent));
	}
	
	/**
	 * Builds the per-row context menu, where every entry's group id is the action code and its
	 * item id is the track index, which onContextItemSelected decodes. Remote, uncached tracks get
	 * download, stream, pause, stop and rewind entries; local or cached tracks get play, pause,
	 * stop, rewind and delete. Those entries need a bound cache service; only share is added
	 * without one.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri)) {
					if (downloadOptionsEnabled) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						// Download is offered only when the track is not already queued,
						// downloading, downloaded or playing.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED 
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED 
							&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							// Download-and-play is hidden while the track is streaming, but plain
							// download stays available.
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
					if (streamStatus != CacheItem.CacheStatus.STREAMING 
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED 
						&& streamStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// A track counts as current only when the service holds this same playlist and
					// the index is the playlist's current one.
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(index);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(index);
					// This branch reads the playback state stored on the playlist rather than
					// asking the service.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isFileCached(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11966_activity_title);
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
	 * Request code 50 is the return from the write-settings screen; the save continues only if the
	 * permission is now held and both pending values are still set, otherwise they are cleared.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSaveType != -1 && pendingSaveTarget != -1) {
					saveWithPermission(pendingSaveType, pendingSaveTarget);
				}
			} else {
				pendingSaveType = -1;
				pendingSaveTarget = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport buttons. Play gives the playlist to the service and starts the current
	 * index (0 without a playlist), while pause and stop just send the service's actions. Previous
	 * and next send service actions when the service holds this playlist; otherwise they only move
	 * the playlist's cursor and redraw the list.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					
					getAnalyticsEventName();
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
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String s = "";
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					s = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					s = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode;
				Playlist.RepeatMode newMode;
				String msg;
				
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode; without a playlist the cycle starts from OFF.
				repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					setRepeatMode(newMode, msg);
					break;
				
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					setRepeatMode(newMode, msg);
					break;
				
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					setRepeatMode(newMode, msg);
					break;
					
				default:
					break;
				}
			}
		}
	}

	/**
	 * Dispatches context menu choices built in onCreateItemContextMenu. An item id of -1 marks an
	 * entry that is not tied to a track and goes straight to the superclass, as do unknown group
	 * ids.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			// the menu group id selects the action, the item id is the track index
			int menuId = item.getGroupId();
			switch (menuId) {
			// Group 6 shows the progress dialog; its onPrepareDialog starts the metadata fetch for
			// pendingTrackItem.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingTrackItem = selectedItem;
						showDialog(3);							
					}
				}
				break;
				
			case 1:
				// Ringtone-type saves first need write-settings access on newer Android versions;
				// without it the settings screen is shown and the save resumes in
				// onActivityResult.
				if (pendingRingtoneRequest) {
					if (canWriteSettings()) {
						saveWithPermission(1, index);
					} else {
						requestWriteSettingsThenSave(1, index);
					}
				}
				break;
				
			case 2:
				if (pendingNotificationRequest) {
					if (canWriteSettings()) {
						saveWithPermission(2, index);
					} else {
						requestWriteSettingsThenSave(2, index);
					}
				}
				break;
				
			case 3:
				if (pendingAlarmRequest) {
					if (canWriteSettings()) {
						saveWithPermission(3, index);
					} else {
						requestWriteSettingsThenSave(3, index);
					}
				}
				break;
				
			// If buildShareText returns an empty string, the app name is used in the listening_to
			// text instead.
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildShareText(audioItem); 
							if (message.length() == 0) {
								String title = ActivityUtils.getAppName(this, themeColor);
								message = getString(R.string.listening_to, title);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
				
			// Download-and-play skips local tracks and live streams. A play PendingIntent is
			// passed as the autoplay action; with the cache service bound it is called directly,
			// otherwise the same request is sent to it as a DOWNLOAD intent with AUTOPLAY extras.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pi = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
						if (pi != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, pi);
							} else {
								Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
								intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pi);
								startService(intent);					
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			// Download only, with AUTOPLAY false on the intent fallback.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
							startService(intent);							
						}
					}
				}
				break;
				
			// Cancel needs the bound cache service; there is no intent fallback for it.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			// Stream and play both go through playTrackAt, which adds a SEEK_TO when a position is
			// stored.
			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Pause and stop only act on the track currently held by the service, so choosing them
			// on another row does nothing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentList && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentList && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			// Rewind seeks the player to 0 when the track is current and zeroes the stored cache
			// position in both cases; the list is redrawn only when something was changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean saveState = false;
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentList && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(playlist.getUri(index), 0);
						}
						saveState = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setCacheSize(playlist.getUri(index), 0);
							saveState = true;
						}
					}
					if (saveState) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			
			// With the cache service unbound, the delete request is sent to it as a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
	    return handled;
	}
	
	/**
	 * Sets up the list, restores the track-info dialog state, reads any autoplay request and then
	 * obtains the playlist. If the manager service is idle, an expandable playlist is loaded from
	 * its saved JSON and anything else is built directly from resources; if the manager is busy,
	 * its later broadcast delivers the playlist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11966_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (themeColor == -1) {
			themeColor = ActivityUtils.getThemeColor(this);
		}
		
		boolean gettingTrackItem = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
	        // A restored pendingTrackItem means a track-info fetch was under way when the activity
	        // was torn down.
	        gettingTrackItem = (pendingTrackItem != null);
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		if (!Podcast11966_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11966_track_types, R.array.Podcast11966_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While a track-info dialog is open or loading, maxAge 0 is passed; otherwise a
				// saved playlist up to a day old is accepted.
				boolean refreshing = gettingTrackItem || showingTrackInfo;
				long maxAge = refreshing ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built straight from the four resource arrays with
				// manual expansion, repeat OFF and the current shuffle mode, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast11966/podcast_playlist_24";
				expander = expander.fromResources(this, R.array.Podcast11966_track_files, R.array.Podcast11966_track_titles, 
					R.array.Podcast11966_track_descriptions, R.array.Podcast11966_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11966_Episode";
				this.playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// The manager is already working, so only the menu flags are set on a fresh start and
			// the spinner is shown if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11966_track_types, R.array.Podcast11966_track_files);
				needRefreshAction = playlistExpandable; 
			}
			if (Podcast11966_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
        
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
	}

	/**
	 * Creates the two managed dialogs: id 2 shows track details in an inflated view that is kept
	 * in trackInfoView for onPrepareDialog and onSaveInstanceState, and id 3 is an indeterminate
	 * progress dialog. Closing dialog 2 in either way clears showingTrackInfo so it is not
	 * reopened after a restart.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			dialog = alert.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
					
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
					
				})
				.create();
			break;
		
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running info task and drops the
					// pending item; with no task running it does nothing.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
				
			});
			dialog = progress;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * Inflates the options menu, drops share when disabled and drops refresh when the playlist is
	 * not expandable. The refresh item is kept in refreshMenuItem so the start and stop animation
	 * methods can expand or collapse its action view, and a spin requested before the menu existed
	 * is started here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		MenuItem menuItem;
		
		if (showShareOption) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The running info task is cancelled so its callback does not post dialogs to a destroyed
	 * activity.
	 */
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
	 * Handles the options menu and falls back to the superclass for any item left unhandled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			String trackTitle = "";
			
			// While the service is active, sharing uses its now-playing text, unless it equals the
			// no_track placeholder, plus the current item's uri; otherwise the share text comes
			// from the playlist's current track, and the app name is the last fallback.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, title);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				trackTitle = buildShareText(audioItem);
			}
			if (trackTitle.length() == 0) {
				String title = ActivityUtils.getAppName(this, themeColor);
				trackTitle = getString(R.string.listening_to, title);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(sendIntent);
			handled = true;
			break;
			
		// handled stays false for the shuffle items, so they go on to the superclass.
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode;
			if (item.getItemId() == R.id.shuffle_mode_on) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			} else { // shuffle off
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;

		// Repeat items from the menu pass a null message, so no toast is shown.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		// Goes to the detail screen only when the service holds this playlist and it has a current
		// track; otherwise a toast says there is none.
		case R.id.goto_current_track:
			boolean opened = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isCurrentList && index != -1) {
					Intent intent = new Intent(this, Podcast11966_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast11966_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					opened = true;
				}
			}
			if (!opened) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first so refreshAdapter can restore it once the
			// expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the first fully visible row, the player state and the current track to the activity's
	 * preferences each time the screen is paused.
	 */
	public void onPause() {
		super.onPause();
		
		saveListState();
		
		retainingConfig = false;
	}
	
	/**
	 * Fills the dialogs just before they appear. For id 2, each optional section is shown with its
	 * heading and divider only when its text is non-empty. For id 3, the fetch that matches the
	 * pending track is started, and the progress dialog is dismissed when there is nothing to
	 * fetch or the asset cannot be opened.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
						trackInfoTitle : getString(R.string.track_has_no_title) 
					);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling earlier would be limited by the old content height.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}							
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			
			if (item != null) {
				// Live streams use StreamInfoTask unless isNewBadHtml rejects the uri, in which
				// case the dialog opens at once with empty stream info.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
									
							public void onTrackInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
									
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Other tracks use a metadata callback that clears the task state and then, on
					// the main thread, swaps the progress dialog for the info dialog; an empty
					// fetched title falls back to the playlist title.
					pendingTrackItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								
						public void onTrackInfo(final String title, final String album, 
							final String artist, final String year) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									
									public void run() {
										removeDialog(3);
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
								
					};
					// Assets are read through an AssetFileDescriptor, while other uris are given
					// to MetadataTask as strings.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							AssetManager am = getAssets();
							String filename = item.uri;
							// Asset tracks are opened relative to playlist.folder when it is
							// non-empty. For example, folder "audio" and uri "a.mp3" give
							// "audio/a.mp3".
							String path = (playlist != null) ? playlist.folder : null;
							if (path != null && !("".equals(path))) {
								filename = path + "/" + filename;
							}
							AssetFileDescriptor afd = am.openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						
						public void run() {
							Podcast11966.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and it has
	 * a current index other than -1.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean enabled = false;
			
			boolean isCurrentList = (playlist != null && audioService != null) 
				? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
			int index = (playlist != null) 
				? playlist.getCurrentIndex() : -1;
			enabled = (isCurrentList && index != -1);
			
			
			menuItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the save type given in saveWithPermission; on a grant the stored track
	 * index is set as that type. The pending values are cleared for every code, granted or not.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneAs(pendingSaveTarget, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneAs(pendingSaveTarget, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneAs(pendingSaveTarget, RingtoneManager.TYPE_ALARM);
			}
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingSaveType = -1;
		pendingSaveTarget = -1;
	}

	/**
	 * For expandable playlists, reads the manager's saved status when returning to the screen:
	 * EXPANDED triggers a fresh expansion and SAVED reloads the JSON if it is under a day old.
	 */
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			
			PlaylistStatus status = Podcast11966_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    public void onResume() {
        super.onResume();
    }
	
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info dialog fields and the menu flags; the dialog's scroll position is read
	 * from its scroll view only while the dialog is showing.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}							
		}						
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service and starts and binds the cache service, once each until onStop
	 * clears the flags, then registers the four local receivers, each only if not already
	 * registered. The service objects themselves arrive later in playerConnection and
	 * cacheConnection.
	 */
	public void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, 
				AudioService.class);
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, 
				getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds, so
			// downloads can go on with the screen closed.
			startService(intent);
			bindService(intent, cacheConnection, 
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);				
		} else {
			// When already bound, the cache service is pointed back at the shared and
			// podcast-specific cache files, as cacheConnection does on first connect.
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast11966_cache.dat");
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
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
		
		if (ringtoneReceiver == null) {
			IntentFilter rf = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
			rf.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
			rf.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, rf);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter pf = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pf.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pf.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pf.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pf.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.ERROR");
			pf.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, pf);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases what onStart set up. The adapter's cache source is detached before the cache
	 * service is unbound, and requestSave runs while audioCacheService is still set.
	 */
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Podcast11966_PlaylistManager.isSavingOrExpanding(this)) {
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
			playerBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((PlaylistSource) null);
		}
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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
		
		// Cached views are dropped so setTrackTitle and progress updates look them up again on the
		// next start.
		trackTitleView = null;
		progressSeekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * A color of -1 is ignored, so toolbarColor keeps its earlier value.
	 */
	protected void onToolbarSwatchReady(int color, int swatch) {
		if (color != -1) {
			this.toolbarColor = color;
		}
	}
	
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Makes the index current, then, if the adapter has an item there and the service is bound,
	 * hands the service this playlist and sends PLAY for that index. A position stored by the
	 * cache service is sent as SEEK_TO: a stored 45000 becomes SEEK_TO 45000, while -1 adds no
	 * extra. If the player is not bound yet, the same intent is also used to bind it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				int seekPos = audioCacheService.getCacheIndex(item.uri);
				if (seekPos >= 0) {
					intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPos);
				}
			}

			startService(intent);
			trackTitleView = null;
			if (!playerBound) {
				playerBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * "REPEAT_MODE" in the named preferences file. A single toast is reused so quick taps replace
	 * its text rather than stacking new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", 
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Checks each precondition in turn (external storage mounted, a playlist, a valid index, not a
	 * live stream, and telephony for the ringtone type) and shows a toast for the first that
	 * fails. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtoneAs(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
							intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);					
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String s = "";
		int res = 0;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		s = getString(res);
		
		return s;
	}
	
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Puts a new playlist carrying only the id, expand mode and play modes into the manager's
	 * static slot, then asks the manager to expand it from the four resource arrays and save the
	 * JSON afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Podcast11966_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast11966/podcast_playlist_24";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11966_Episode";
		Podcast11966_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11966_track_files);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11966_track_titles);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11966_track_descriptions);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11966_track_types);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11966_playlist.json");
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use, or swaps in the current playlist and cache source, then
	 * restores the saved scroll position. Autoplay then starts only when the service is stopped,
	 * or paused on a different playlist; an explicit autoPlayTrack wins over pendingAutoPlay, and
	 * both are consumed even when nothing is started.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
	        if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, 
					R.layout.podcast_list_row_podcast11966));
	        } else {
	        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
						playTrackAt(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}
	
	/**
	 * The returned mode is applied to every playlist this activity builds or receives.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			} else if (audioService != null) {
				sm = audioService.getShuffleMode();
			} else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return sm;
	}
	
	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Scrolls to the saved "listIndex", or to the top when none is stored.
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
	
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, such as an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whatever its playback state; false when
	 * either the service or the playlist is missing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null) 
			? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}
	
	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE request is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.action.SAVE", 
			null, this, Podcast11966_PlaylistManager.class);
		intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", 
			"Podcast11966_playlist.json");
		Podcast11966_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);		
	}
	
	// Hands a freshly loaded playlist to the audio service, keeping the current track if the
	// service is already playing a matching playlist.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.getDefaults();
				// When the service's playlist already equals the current one, the index is not
				// remapped and only the playback state is copied.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left alone and the new one is not
					// attached.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, the item is
					// looked up in the new list, first as an item and then by uri. For example, a
					// track at old index 1 that sits at index 3 in the new list makes 3 the
					// current index; a track missing from the new list leaves it unchanged.
					if (index == -1 || 
						!AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri); 
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so list rows show what is
				// really playing.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * The text is stored in statusText first so it survives a restart even when the title view is
	 * not found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Devices whose phone type is NONE cannot take a ringtone; if no TelephonyManager is returned,
	 * telephony is assumed.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * With the menu item present the spinner starts and the flag is cleared; without it the flag
	 * stays true so onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean bail = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			bail = false;
		}
		refreshSpinning = bail;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	
	/**
	 * Each call stores a new task in cacheSyncTask, and onStop cancels the one stored there at
	 * that time.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * On connect, an empty service playlist is replaced with this one; a matching one is adopted
	 * in place of the local copy so the list follows the service's current track and state; a
	 * different one is left alone. Then a cache sync runs, any pending autoplay starts and the
	 * menu is rebuilt for the new service state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceReference.get();
			playerBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					boolean isSame = playlist.isSamePlaylist(currentPlaylist);
					if (isSame) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				startCacheSync();
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			playerBound = false;
		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Once connected, the cache service is pointed at the shared cache file and the
			// podcast's own file, the adapter gets it as its cache source, and a sync runs so rows
			// show the right download state.
			ServiceBinder sb = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sb.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast11966_cache.dat");
			if (audioService != null && playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(currentPlaylist);
				if (isSame) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The adapter's cache source is cleared so rows stop reading a service that has gone
			// away.
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((PlaylistSource) null);
			}
		}
		
	};
	
	// Toggles the current-time label to make it blink.
	private BlinkTimer trackTimeBlinker = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The view is shown or hidden and the flag flipped, so successive runs alternate
				// visible and invisible.
				if (trackTimeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				trackTimeVisible = !trackTimeVisible;
			}
		}
		
	});
	
	/**
	 * Updates the seek bar and time label from the service and posts itself again every 1000 ms
	 * while playing; it stops when playback stops or either the service or the seek bar is gone. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null && progressSeekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					progressSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					progressSeekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressSeekBar.postDelayed(Podcast11966.this.progressUpdater, 1000L);
				}
			}
		}
		
	};

	/**
	 * Reacts to cache service broadcasts: status changes and finished cache-file loads redraw the
	 * list, a deleted download shows a toast only if its uri is in this playlist, and errors show
	 * the message from the broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public AudioCacheServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
					&& playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast11966.this, R.string.downloaded_file_deleted, 
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's file trigger a new sync.
				if (filename != null && 
					(filename.equals("audio_cache.dat") 
					|| filename.equals("Podcast11966_cache.dat"))) {
					startCacheSync();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast11966.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Reacts to playback broadcasts only while the service holds this playlist, so events from
	 * other playlists are ignored. State changes redraw the list, position changes move the seek
	 * bar and time label, and errors replace the track title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
			super();
		}
		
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
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped until a seek bar has been attached.
				if (progressSeekBar != null) {
					int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
				
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
		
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
	 * Takes over playlists published by the manager service. For LOADED and EXPANDED, whether the
	 * service was using the old playlist is worked out before the field is replaced; the new
	 * playlist then gets repeat OFF and the current shuffle mode, is offered to the service and
	 * shown. NOT_LOADED falls back to expanding from resources, and errors stop the spinner only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no playlist or holds the old one; in that case the new
				// playlist is handed to the service after the list has been refreshed.
				boolean isPlaying = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
			
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();  
				Playlist.ShuffleMode shuffleMode = getShuffleMode();  
				Playlist newPlaylist = Podcast11966_PlaylistManager.getLoadedPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);
					
					refreshAdapter();
					// A freshly loaded playlist is saved straight back to the manager's JSON file.
					savePlaylist();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
			
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();  
				Playlist.ShuffleMode shuffleMode = getShuffleMode();  
				Playlist newPlaylist = Podcast11966_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);
					
					refreshAdapter();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}					
					
					supportInvalidateOptionsMenu();
				}
				
				stopRefreshAnimation();
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11966.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is treated as SAVED; the string is converted with
				// PlaylistStatus.valueOf, which throws for a name that is not in the enum.
				PlaylistStatus status = PlaylistStatus.SAVED;
				String s = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
				if (s != null) {
					status = PlaylistStatus.valueOf(s);
				}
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
	
	// Brings the cached state of every track in line with the files on storage and the player state.
	final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
		
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The fields are copied into locals once, so the whole pass works on the same playlist
			// and cache service even if the activity replaces them meanwhile.
			final AudioCacheService audioCacheService = Podcast11966.this.audioCacheService;
			final Playlist playlist = Podcast11966.this.playlist;
			boolean hasChanges = false;
			
			if (playlist != null && audioCacheService != null) {
				boolean externalStorageMounted = StorageUtils.isStorageAvailable();
				boolean autoDownloadPending = StorageUtils.isDownloadQueueEnabled();
				
				if (audioService != null) {
					boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as the
					// item each track is compared with.
					AudioItem currentItem = isPlaylistSame ? audioService.getCurrentItem() : AudioItem.empty();
					
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								
								// A track marked for auto-save whose file is missing, or whose
								// storage is not mounted, loses the auto-save mark.
								if (cacheItem.autoSave) {
									boolean fileFound = false;
									
									if (externalStorageMounted) {
										File cacheFile = null;
										if (audioCacheService != null && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = audioCacheService.getFilePath(cacheItem.fileName);
											cacheFile = new File(path);
										}
										if (cacheFile != null && cacheFile.exists()) {
											fileFound = true;
										}
									}
									if (!fileFound) {
										audioCacheService.setAutoSave(fromUri, false);
										hasChanges = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileFound = false;

									if (externalStorageMounted) {
										File cacheFile = null;
										if (audioCacheService != null && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = audioCacheService.getFilePath(cacheItem.fileName);
											cacheFile = new File(path);
										}
										if (cacheFile != null && cacheFile.exists()) {
											fileFound = true;
										}
									}
									if (fileFound) {
										audioCacheService.setAutoSave(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									hasChanges = true;
								}
									
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued tracks restart their download when the download queue is
								// enabled, as long as they are remote and not live streams.
								if (autoDownloadPending && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !(item.type.isLiveStream())) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!isPlaylistSame || !isCurrentItem) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
										hasChanges = true;
									}
								}
							}
							
							// The current track's status follows the service: streaming playback
							// gives STREAMING, other playback PLAYING, and pause PAUSED; a stopped
							// player leaves the status as it was.
							if (isPlaylistSame && isCurrentItem) {
								CacheItem.CacheStatus newStatus = null;
								boolean updateItem = false;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
									updateItem = true;
								} else if (audioService.isPaused()) {
									newStatus = CacheItem.CacheStatus.PAUSED;
									updateItem = true;
								}
								if (updateItem) {
									audioCacheService.setStatus(fromUri, newStatus);
									hasChanges = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run; play marks and queued
					// downloads are left untouched.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;
							
							if (audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.autoSave) {
									boolean fileFound = false;
									
									if (externalStorageMounted) {
										File cacheFile = null;
										if (audioCacheService != null && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = audioCacheService.getFilePath(cacheItem.fileName);
											cacheFile = new File(path);
										}
										if (cacheFile != null && cacheFile.exists()) {
											fileFound = true;
										}
									}
									if (!fileFound) {
										audioCacheService.setAutoSave(fromUri, false);
										hasChanges = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileFound = false;

									if (externalStorageMounted) {
										File cacheFile = null;
										if (audioCacheService != null && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = audioCacheService.getFilePath(cacheItem.fileName);
											cacheFile = new File(path);
										}
										if (cacheFile != null && cacheFile.exists()) {
											fileFound = true;
										}
									}
									if (fileFound) {
										audioCacheService.setAutoSave(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									hasChanges = true;
								}
							}
						}
					}
				}
			}
			
			return hasChanges;
		}
			
		@Override
		protected void onCancelled() {
		}
			
		@Override
		protected void onPostExecute(Boolean hasChanges) {
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && hasChanges && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
}
