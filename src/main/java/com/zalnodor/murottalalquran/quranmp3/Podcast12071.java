/*
 * Drives a podcast episode list screen: it obtains a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, download and delete requests to AudioService and
 * AudioCacheService, either as direct calls or as Intents. onStart binds both services and
 * registers four local-broadcast receivers, and onStop undoes all of it, so service references are
 * checked for null before use. Loading and expanding the playlist run in
 * Podcast12071_PlaylistManager, which exchanges Playlist objects through its static
 * loaded-playlist slot and reports back by broadcast; the result is then redrawn and handed to the
 * audio service. CacheSyncTask reconciles each track's cache record with files on disk and with
 * the player, and is started when a service connects or a cache file loads. Track-info dialogs,
 * share text and setting a track as ringtone, notification or alarm sound, gated by permissions,
 * hang off the per-episode context menu.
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

public class Podcast12071 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Receives AudioService broadcasts and applies them to the list, seek bar and title. Every
	 * broadcast is dropped unless the service is holding this screen's playlist, so playback
	 * started from another screen does not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	 	public AudioServiceReceiver()
	 	{
	 	}
	
	 	@Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        // Checked before the action is even looked at, so error messages from playback of
	        // another playlist are dropped as well.
	        boolean playlistPlaying = isPlaylistPlaying();
	        if (!playlistPlaying)
	        	return;
	        if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
	        {
	        	String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
	        	int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
	        	// A state change can alter the playing or paused look of any row, so the whole
	        	// list is rebound rather than a single row.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
	        {
	    		// seekBar is cleared in onStop; the same position value drives both the bar's
	    		// progress and the formatted time label.
	    		if (seekBar != null)
	    		{
		    		int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		setCurrentTimeText(TimeFormatter.formatTime(position));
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
	        	// The error text replaces the track title; setTrackTitle also stores it in
	        	// statusText, so the message survives recreation through the saved bundle.
	        	String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
	        	if (message != null)
	        		setTrackTitle(message);
	        }
	    }
	}
	
	/**
	 * Receives AudioCacheService broadcasts. Unlike the audio receiver, it applies them without
	 * checking which playlist the audio service is playing, because cache records are kept per
	 * URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	 	public AudioCacheServiceReceiver()
	 	{
	 	}
	
	 	@Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        // The adapter is given the cache service as its cache source, so any status change is
	        // shown by rebinding every row.
	        if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	        {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        }
	        else if (
	        		"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	        		"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
	        )
	        {
	        	String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && playlist != null)
	        	{
	        		playlist.indexOfUri(fromUri);
	        	}
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && playlist != null)
	        	{
	        		// indexOfUri returns -1 for a URI outside this playlist, so the toast appears
	        		// only when one of this screen's own downloads was deleted.
	        		if (playlist.indexOfUri(fromUri) != -1)
	        			Toast.makeText(Podcast12071.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
	        	// Only the shared default cache file and this screen's own file, the two loaded on
	        	// connect and in onStart, trigger a resync and redraw; a load of any other
	        	// screen's file is ignored here.
	        	if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12071_cache.dat")))
	        	{
		        	startCacheSync();
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null)
						adapter.notifyDataSetChanged();
	        	}
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
	        {
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
	        {
	        	// Null and empty messages are ignored so an error without text does not show a
	        	// blank toast.
	        	String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
	        	if (message != null && message.length() > 0)
	        		Toast.makeText(Podcast12071.this, message, Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	/**
	 * Registered in onStart so ringtone results are delivered while this screen is started; both
	 * actions are accepted without any visible effect here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	 	public SetRingtoneReceiver()
	 	{
	 	}
	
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
	
	/**
	 * Handles results from the playlist manager service. Loaded and expanded playlists are picked
	 * up from the manager's static slot, given this screen's repeat and shuffle modes, synced with
	 * the audio service and redrawn; a failed load falls through to a fresh expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	 	public PlaylistManagerReceiver()
	 	{
	 	}
	
	 	@Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        if ("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
	    		// Computed before the field is replaced: when the service has no playlist, or
	    		// holds the old copy of this playlist, the new copy is handed to it afterwards so
	    		// playback follows the refreshed list.
	    		boolean needStartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	    		// Repeat is reset to OFF on every reload, matching the expander settings used in
	    		// onCreate and expandPlaylist.
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		// Null means the manager has nothing in its slot; the current playlist then stays
	    		// and nothing is redrawn or saved.
	    		Playlist newPlaylist = Podcast12071_PlaylistManager.getLoadedPlaylist();
	    		if (newPlaylist != null)
	    		{
	    			playlist = newPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncPlaylistWithService(playlist);
					refreshAdapter();
					// Only this LOADED branch writes the file back; the EXPANDED branch below
					// relies on expandPlaylist having asked the manager to save after expanding.
					savePlaylistToFile();
					if (needStartPlayback)
					{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 2;
					}
					// Rebuilding the menu lets onPrepareOptionsMenu re-evaluate whether the
					// go-to-current-track item is shown for the new playlist.
					supportInvalidateOptionsMenu();
	    		}
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	        	// When the manager could not load the saved playlist file, the list is rebuilt
	        	// from the resource arrays by expansion instead.
	        	expandPlaylist();
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	        {
	    		boolean needStartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	    		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist newPlaylist = Podcast12071_PlaylistManager.getLoadedPlaylist();
	    		if (newPlaylist != null)
	    		{
	    			playlist = newPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncPlaylistWithService(playlist);
					refreshAdapter();
					if (needStartPlayback)
					{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
	    		}
				// The spinner started by expandPlaylist is stopped even when no playlist came back
				// from the manager.
				stopRefreshIndicator();
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        }
	        else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	        	String reason = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
	        	if (reason != null)
	        	{
	        		// Enum valueOf throws IllegalArgumentException when the extra does not name a
	        		// PlaylistStatus constant.
	        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(reason);
	        		switch (playlistStatus)
	        		{
	        		// Only a failed expansion needs the spinner stopped; other error statuses
	        		// leave the screen unchanged.
	        		case ERROR_EXPANDING:
						stopRefreshIndicator();
	        			break;
	        		default:
	        			break;
	        		}
	        	}
	        }
	    }
	}
	
	/**
	 * Background pass over the playlist that brings the cache service's per-track records in line
	 * with files on disk and with what the audio service is doing. It returns whether any record
	 * changed, so onPostExecute redraws only when needed. startCacheSync creates a new instance
	 * for each run, and onStop cancels the one it holds.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changedStatus = false;
			// Without a playlist or cache service there is nothing to reconcile. It returns false,
			// so the adapter is not redrawn. The service is read once, since onStop clears the field.
			final AudioCacheService audioCacheService = Podcast12071.this.audioCacheService;
			if (playlist == null || audioCacheService == null)
				return changedStatus;
			boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
			boolean externalStorageAllowed = StorageUtils.isDownloadQueueEnabled();
			// With an audio service present the pass also fixes playing, streaming and paused
			// markers; without one only the file checks in the else branch run.
			if (audioService != null)
			{
				// When the service plays some other playlist, currentAudioItem is
				// AudioItem.empty(), so no row matches it and any stale PLAYING or STREAMING
				// record in this list is reset to STOPPED below.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				AudioItem currentAudioItem;
				if (isCurrent)
					currentAudioItem = audioService.getCurrentItem();
				else
					currentAudioItem = AudioItem.empty();
				int trackCount = playlist.size();
				// isCancelled is checked on every step so cancel from onStop can end a long pass
				// early.
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null)
					{
						String audioUri = audioItem.uri;
						boolean trackIsCurrent = audioItem.isSameAs(currentAudioItem);
						boolean gotCacheItem = audioCacheService.hasItem(audioUri);
						if (gotCacheItem)
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
							// An autoSave record claims a file on disk; if the file is missing, or
							// external storage is unavailable so it cannot be checked, the flag is
							// dropped.
							if (cacheItem.autoSave)
							{
								boolean gotFile = externalStorageAvailable ? isCacheFileOnDisk(audioCacheService, cacheItem.fileName) : false;
								if (!gotFile)
								{
									audioCacheService.setAutoSave(audioUri, false);
									changedStatus = true;
								}
							}
							else
							{
								// A DOWNLOADED record without autoSave becomes autoSave when its
								// file exists, or is reset to NONE when it does not; either way
								// the pass counts a change.
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean gotFile = externalStorageAvailable ? isCacheFileOnDisk(audioCacheService, cacheItem.fileName) : false;
									if (gotFile)
										audioCacheService.setAutoSave(audioUri, true);
									else
										audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
									changedStatus = true;
								}
							}
							// Queued tracks start downloading only when the download queue is
							// enabled and the item is remote and not a live stream. A PLAYING or
							// STREAMING record on any track other than the service's current one
							// of this playlist is set to STOPPED.
							CacheItem.CacheStatus status = cacheItem.status;
							if (externalStorageAllowed && status == CacheItem.CacheStatus.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									audioCacheService.startDownload(audioItem.uri, false);
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							{
								if (!isCurrent || !trackIsCurrent)
								{
									audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
									changedStatus = true;
								}
							}
						}
						// The service's current track gets its live state written on every pass,
						// STREAMING or PLAYING while playing and PAUSED while paused, and each
						// such write counts as a change; a stopped current track is not touched
						// here.
						if (isCurrent && trackIsCurrent)
						{
							if (audioService.isPlaying())
							{
								audioCacheService.setStatus(audioUri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								changedStatus = true;
							}
							else if (audioService.isPaused())
							{
								audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
								changedStatus = true;
							}
						}
					}
				}
			}
			else
			{
				// Same disk checks as the branch above, with no play-state fixes, since there is
				// no audio service to ask.
				int trackCount = playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null)
					{
						String audioUri = audioItem.uri;
						boolean gotCacheItem = audioCacheService.hasItem(audioUri);
						if (gotCacheItem)
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
							if (cacheItem.autoSave)
							{
								boolean gotFile = externalStorageAvailable ? isCacheFileOnDisk(audioCacheService, cacheItem.fileName) : false;
								if (!gotFile)
								{
									audioCacheService.setAutoSave(audioUri, false);
									changedStatus = true;
								}
							}
							else
							{
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean gotFile = externalStorageAvailable ? isCacheFileOnDisk(audioCacheService, cacheItem.fileName) : false;
									if (gotFile)
										audioCacheService.setAutoSave(audioUri, true);
									else
										audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
									changedStatus = true;
								}
							}
						}
					}
				}
			}
			return changedStatus;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// Unboxing relies on doInBackground returning a Boolean on every path, which it does.
			boolean changedStatus = (Boolean)result;
			if (isCancelled())
				return;
			if (changedStatus)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed to the manager as the allowed age of the saved
	 * playlist file, except when onCreate passes 0.
	 */
	private static final long MAX_AGE_DAY_MILLISECS = 86400000;		// 24 hours
	
	/**
	 * Context menu group ids: onCreateItemContextMenu adds items under these groups with the track
	 * position as item id, and onContextItemSelected switches on the group.
	 */
	public static final int ITEM_GROUP_ALARM_RINGTONE = 3;
	public static final int ITEM_GROUP_GET_TRACK_INFO = 6;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each pair of calls
	 * must use the same key.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_T_UTF8_HTML = "LastBad7Html";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	public static final int SOUND_TYPE_RINGTONE = 1;							// must match values in SetRingtoneService static intents
	public static final int SOUND_TYPE_NOTIFICATION = 2;						// must match values in SetRingtoneService static intents
	public static final int SOUND_TYPE_ALARM = 4;								// must match values in SetRingtoneService static intents
	
	/**
	 * The ringtone and notification groups reuse the sound-type values 1 and 2, while the alarm
	 * group is 3 and share is 4; all group ids in the context-item switch stay distinct, even
	 * though ITEM_GROUP_SHARE_TEXT and SOUND_TYPE_ALARM share the value 4.
	 */
	public static final int ITEM_GROUP_RINGTONE = SOUND_TYPE_RINGTONE;
	public static final int ITEM_GROUP_NOTIFICATION = SOUND_TYPE_NOTIFICATION;
	public static final int ITEM_GROUP_SHARE_TEXT = 4;
	public static final int ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
	public static final int ITEM_GROUP_DOWNLOAD = 12;
	public static final int ITEM_GROUP_CANCEL_DOWNLOAD = 13;
	public static final int ITEM_GROUP_STREAM = 14;
	public static final int ITEM_GROUP_PLAY = 15;
	public static final int ITEM_GROUP_PAUSE = 16;
	public static final int ITEM_GROUP_STOP = 17;
	public static final int ITEM_GROUP_REWIND = 18;
	public static final int ITEM_GROUP_DELETE_DOWNLOAD = 19;

	// Permission request codes, also used as the pending ringtone request
	private static final int REQUEST_CODE_RINGTONE = 1;
	/**
	 * requestRingtoneSet switches on these three codes, onRequestPermissionsResult matches them,
	 * and pendingRingtoneType holds one of them or -1.
	 */
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	
	/**
	 * Milliseconds between seek bar refreshes while playing, so the bar updates once a second.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;


	
	private static boolean downloadMenuEnabled = true;						// set this to false to hide download options
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text shown as the track title, saved in the bundle and shown again in onCreate.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each bound flag works with its start-requested flag so onStart does not bind again while a
	 * bind is still pending; onStop resets both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStartRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the most recently started sync task, which onStop cancels and clears.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill its rows and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View infoDialogView;
	/**
	 * Scroll offset and texts of the info dialog; filled by populateTrackInfo or the metadata
	 * callback before showDialog(2), and saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; while it is set the progress dialog is meant to be up,
	 * and a restored value makes onCreate reload the playlist with max age 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;								// do not retry same html if bad
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it controls
	 * loading in onCreate, the refresh menu item, reloads in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play from track 0 once both a playlist and the audio service exist; cleared once
	 * acted on, and reset to false in onCreate.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded action view serves as the busy indicator; null before the menu
	 * is built or when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can expand the
	 * indicator once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistSource dataSource;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int swatchColor;
	/**
	 * Stays -1 until onCreate reads the theme color; the share fallback passes it when looking up
	 * the app name.
	 */
	int themeId = -1;
	/**
	 * Ringtone request code and track index waiting on a permission dialog or the settings screen;
	 * -1 when nothing is pending, and each outcome resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int cachedX = -536870913;
	private int cachedY = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceStartRequested = false;
	/**
	 * Setting a track as ringtone, notification or alarm sound is only handled when the matching
	 * flag is true; all three start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the per-track share entry and its handler; shareMenuEnabled keeps or
	 * removes the share item in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	
	/**
	 * The Runnable handed to BlinkTimer flips timeVisible on each call, so the time label
	 * alternates between visible and invisible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{		
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (timeVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Reads the play position from the service and reposts itself every PROGRESS_UPDATE_INTERVAL
	 * ms only while the service is playing, so the loop ends by itself when playback stops; it
	 * also stops once onStop clears the seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
	     public void run()
	     {
			if (audioService == null)
				return;
    		if (seekBar != null)
    		{
	     		int position = audioService.getPosition();
	     		// -1 means the service has no position; the bar is given that same -1 and the
	     		// label reads 0:00.
	     		if (position != -1)
	     		{
		    		seekBar.setProgress(position);
		    		setCurrentTimeText(TimeFormatter.formatTime(position));
	     		}
	     		else
	     		{
		    		seekBar.setProgress(position);
		    		setCurrentTimeText("0:00");
	     		}
    			if (audioService.isPlaying())
    				seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
    		}
	    }
	};

	private int displayRotation = -1;
	private int autoPlayTrack = -1;													// default to no autoplay
	
	/**
	 * Connection to AudioService. On connect it reconciles the service's playlist with this
	 * screen's, starts a cache sync and runs any pending autoplay; on disconnect it only clears
	 * the bound flag.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
	   public void onServiceConnected(ComponentName className, IBinder binder)
	   {
		   // The playlist sync below only runs when this yields a service and a playlist already
		   // exists.
		   audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
		   audioServiceBound = true;
		   if (playlist != null && audioService != null)
		   {
   			   Playlist servicePlaylist = audioService.getPlaylist();
   			   // A missing or empty service playlist is replaced with this one; a different
   			   // non-empty playlist is left as the service's and this screen only syncs cache
   			   // state.
   			   if (servicePlaylist == null || servicePlaylist.size() == 0)
   			   {
   		   			// Had no media playlist previously, so set current playlist to our current playlist
   		   			audioService.setPlaylist(playlist);
		   			audioService.playerType = 2;
		   			audioService.setActive(true);	// restore state info from cache service
	   		   }
   			   else
				  if (playlist.isSamePlaylist(servicePlaylist))
				  {
						// Have current playlist, so sync state of our current playlist to it
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);	// restore state info from cache service
					    // The adapter is switched to the service's instance so the rows show the
					    // service's current index and playback state.
					    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		        		if (adapter != null)
		        		{
		        			adapter.setPlaylist(servicePlaylist);
		        		}
				  }
   			   // A sync runs on each connect so cache records reflect the service's current track.
   			   startCacheSync();
   			   // An autoplay track from the launching Intent takes priority over autoPlayPending;
   			   // both are cleared so the track plays only once.
   			   if (autoPlayTrack >= 0)
   			   {
   				   	playTrackAt(autoPlayTrack);
   				   	autoPlayTrack = -1;
   				   	autoPlayPending = false;
   			   }
   			   else if (autoPlayPending)
   			   {
   				   	playTrackAt(0);
   			   		autoPlayPending = false;
   			   }
		   }
		   // Rebuilding the menu lets onPrepareOptionsMenu show the go-to-current-track item now
		   // that the service is known.
		   supportInvalidateOptionsMenu();
	   }
	   
	   public void onServiceDisconnected(ComponentName className)
	   {
		   // Only the flag is cleared; the audioService reference stays until onDestroy sets it to
		   // null.
		   audioServiceBound = false;
	   }		
	};
	
	/**
	 * Connection to AudioCacheService. On connect it loads the cache files, gives the adapter its
	 * cache source and starts a sync; on disconnect it detaches the adapter from the cache.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
	   public void onServiceConnected(ComponentName className, IBinder binder)
	   {
		   audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
		   cacheServiceBound = true;
		   // switchFile must come first, since this screen's file is then loaded on top of the
		   // default one.
		   audioCacheService.switchFile("audio_cache.dat");
		   audioCacheService.preloadFile("Podcast12071_cache.dat");	// append this activity's cached file on top of default
		   // Only done when the audio service holds this screen's playlist.
		   if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			   audioService.setActive(true);	// restore state info from new cache service
		   // The adapter reads per-track cache state from this source when binding rows.
		   PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		   if (adapter != null)
			   adapter.setCacheSource(audioCacheService);
		   startCacheSync();
	   }
	   
	   public void onServiceDisconnected(ComponentName className)
	   {
		   // The adapter loses its cache source so rows no longer read from the disconnected
		   // service.
		   cacheServiceBound = false;
		   dataSource = null;
		   PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		   if (adapter != null)
		   {
			   adapter.setCacheSource(null);
		   }
	   }		
	};

	
	/**
	 * Wraps the play Intent as a PendingIntent for AudioService, used as the autoplay action of a
	 * download. Distinct request codes keep PendingIntents for different downloads from matching
	 * one another.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
    	final Intent autoPlayIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, autoPlayIntent, 0);
	}

	/**
	 * Builds a PLAY Intent for AudioService with the track index, player type 2, the playlist id
	 * when there is a playlist and the manager's action prefix; the title is added only when
	 * non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent autoPlayIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		autoPlayIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
		autoPlayIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null)
    		autoPlayIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
		autoPlayIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast12071_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty())
			autoPlayIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle);
		// In case playlist has not yet been added to the audio service, pass along an intent that loads it
		Intent playlistLoadIntent =
				Podcast12071_PlaylistManager.createLoadIntent(context, "Podcast12071_playlist.json");
		// RequestCodes.next gives this load PendingIntent its own request code.
		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
		autoPlayIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
		return autoPlayIntent;
	}

    /**
     * Builds share text as "title (artist, album, date) uri" inside the listening_to string,
     * skipping absent parts and formatting the date with an abbreviated month. Example: title "Ep
     * 1", artist "A", no album and a date gives "Ep 1 (A, <formatted date>) <uri>". With no title
     * only the uri is used; with neither, the string gets an empty argument.
     */
    private String buildShareText(AudioItem audioItem)
    {
    	String trackInfo = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
		    	String trackArtist = audioItem.artist;
		    	String trackAlbum = audioItem.album;
		    	String trackYear = audioItem.date;
		    	boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
		    	boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
		    	boolean hasYear = trackYear != null && trackYear.length() > 0;
		    	if (hasArtist || hasAlbum || hasYear)
		    	{
		    		trackTitle += " (";
		    		if (hasArtist)
		    		{
		    			trackTitle += trackArtist;
		    			if (hasAlbum)
		    				trackTitle += ", " + trackAlbum;
		    			if (hasYear)
		    			{
		    				// The date follows artist or album after a comma; with neither it sits
		    				// directly after the opening parenthesis.
		    				Date datePublished = DateParser.parse(trackYear);
		    				trackTitle += ", " + DateUtils.formatDateTime(Podcast12071.this, datePublished.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
		    			}
		    		}
		    		else if (hasAlbum)
		    		{
		    			trackTitle += trackAlbum;
		    			if (hasYear)
		    			{
		    				Date datePublished = DateParser.parse(trackYear);
		    				trackTitle += ", " + DateUtils.formatDateTime(Podcast12071.this, datePublished.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
		    			}
		    		}
		    		else if (hasYear)
		    		{
	    				Date datePublished = DateParser.parse(trackYear);
	    				trackTitle += DateUtils.formatDateTime(Podcast12071.this, datePublished.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
		    		}
		    		trackTitle += ")";
		    	}
		    	if (trackTitle.length() > 0)
		    		trackTitle += " ";
		    	trackTitle += audioItem.uri;
		    	trackInfo = trackTitle;
			}
			else
			{
				// Untitled items share just their uri, and trackInfo stays empty when the uri is
				// empty too.
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0)
					trackInfo = audioItem.uri;
			}
		}
    	return getString(R.string.listening_to, trackInfo);
    }
    
    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. Without it the request code and track
     * are stored in the pending fields and either a rationale dialog or the system request is
     * shown, with onRequestPermissionsResult finishing the job. With it, setTrackAsSound runs at
     * once and the pending fields are cleared. requestCode doubles as the permission request code,
     * so it must be one of the three REQUEST_CODE_* sound codes.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex)
    {
    	pendingRingtoneType = requestCode;
    	pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(Podcast12071.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast12071.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; the permission is requested once they confirm
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							   // pendingRingtoneType is used because this runs later from the
							   // dialog; every other button and a cancel reset both pending
							   // fields.
							   ActivityCompat.requestPermissions(Podcast12071.this,
									   new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									   pendingRingtoneType);
							   break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Podcast12071.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to sound types 1, 2 and 4; any other code sets no sound.
			switch (requestCode)
			{
			case REQUEST_CODE_RINGTONE:
				// Permission already granted, so proceed with setting ringtone
				setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION:
				// Permission already granted, so proceed with setting notification
				setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM:
				// Permission already granted, so proceed with setting alarm
				setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
    }
    
    /**
     * The item id carries the track position and the group id the action, as set by
     * onCreateItemContextMenu. Ids of -1 and unknown groups go to the superclass; every handled
     * group returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
		case ITEM_GROUP_PAUSE:
			// Pause, stop and the service seek in rewind act only when the chosen track is the
			// current one of the playlist the service is holding.
			if (audioService != null && playlist != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingCurrent = isCurrent && playlist.isCurrentIndex(trackIndex);
				if (isPlayingCurrent)
				{
					// Player type 2 and the active flag are set on the service before the pause
					// command, the same pair this screen sets wherever it hands the service a
					// command.
					audioService.playerType = 2;
					audioService.setActive(true);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast12071.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case ITEM_GROUP_PLAY:
			playTrackAt(trackIndex);
        	buildEventName();
        	getActivityTitleForAnalytics();
			break;
		case ITEM_GROUP_DOWNLOAD_AND_PLAY:
			{
				Intent cacheIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
				        int requestCode = RequestCodes.next();
				    	final PendingIntent autoPlayPendingIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				    	if (autoPlayPendingIntent != null)
				    	{
					    	if (audioCacheService != null)
					    	{
							    audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, autoPlayPendingIntent);
					    	}
					    	else
					    	{
								cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, Podcast12071.this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(cacheIntent);
					    	}
				        	buildEventName();
				        	getActivityTitleForAnalytics();
				    	}
				    	else
				    	{
				            Toast.makeText(Podcast12071.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();			            	
				    	}
					}
				}
			}
			break;
		case ITEM_GROUP_DOWNLOAD:
			{
				Intent cacheIntent = null;
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.startDownload(audioItem.uri, false);
						else
						{
					    	cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, Podcast12071.this.getApplicationContext(), AudioCacheService.class);
					    	cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
					    	cacheIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
					    	startService(cacheIntent);					    	
						}
					}
				}
			}
			break;
		case ITEM_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
		    		// Cancelling needs a bound cache service; unlike download and delete there is
		    		// no Intent path.
		    		audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case ITEM_GROUP_STREAM:
			playTrackAt(trackIndex);
        	buildEventName();
        	getActivityTitleForAnalytics();
			break;
		case ITEM_GROUP_DELETE_DOWNLOAD:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
		    		Intent deleteIntent = null;
		    		// Without a bound cache service the delete goes as a DELETE Intent; with one
		    		// it is a direct call.
		    		if (audioCacheService == null)
		    		{
			    		deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, Podcast12071.this.getApplicationContext(), AudioCacheService.class);
			    		deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
			    		startService(deleteIntent);
		    		}
		    		else
		    			audioCacheService.deleteCached(audioItem.uri);
				}
			}
			break;
		case ITEM_GROUP_GET_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					trackInfoItem = audioItem;
					// trackInfoItem is stored first because onPrepareDialog for dialog 3 reads it
					// to choose and start the lookup.
					showDialog(3);
				}
			}
			break;
		case ITEM_GROUP_REWIND:
			if (audioService != null && playlist != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingCurrent = isCurrent && playlist.isCurrentIndex(trackIndex);
				// For the current track the service seeks to 0 and the cache record's size is
				// reset to 0; for any other track only the record is reset, which needs the cache
				// service. The list is redrawn only when something was reset.
				boolean rewinded = false;
				if (isPlayingCurrent)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					// Seeking to 0 handles both streaming and cached tracks
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
					rewinded = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
						rewinded = true;
					}
				}
				if (rewinded)
				{
				     RecyclerView.Adapter adapter = recyclerView.getAdapter();
				     if (adapter != null)
				    	 adapter.notifyDataSetChanged();
				}
			}
			break;
		case ITEM_GROUP_STOP:
			if (audioService != null && playlist != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingCurrent = isCurrent && playlist.isCurrentIndex(trackIndex);
				if (isPlayingCurrent)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12071.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case ITEM_GROUP_SHARE_TEXT:
			{
				// When enabled, the chosen track's share text is sent as plain text through
				// ACTION_SEND; a missing item or playlist shows a toast instead.
				if (!shareEnabled)
					break;
				Intent sendIntent = null;
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem == null)
					{
						Toast.makeText(Podcast12071.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
					{
						String trackInfo = buildShareText(audioItem);
					    if (trackInfo.length() == 0)
					    {
					    	 String appText = ActivityUtils.getAppName(Podcast12071.this, themeId);
					    	 trackInfo = getString(R.string.listening_to, appText);
					    }
				        sendIntent = new Intent(Intent.ACTION_SEND);
				        sendIntent.setType("text/plain");
				        sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					}
				}
				else
					Toast.makeText(Podcast12071.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    if (sendIntent != null)
			        startActivity(sendIntent);
			}
		    break;
		case ITEM_GROUP_ALARM_RINGTONE:
			// Each sound action first needs its allowed flag. Then WRITE_SETTINGS is checked: with
			// it, the storage permission step runs; without it, the settings screen is offered and
			// onActivityResult resumes the request.
			if (!alarmAllowed)
				break;
			if (canWriteSettings())
				requestRingtoneSet(REQUEST_CODE_ALARM, trackIndex);
			else
				requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
			break;
		case ITEM_GROUP_NOTIFICATION:
			if (!notificationAllowed)
				break;
			if (canWriteSettings())
				requestRingtoneSet(REQUEST_CODE_NOTIFICATION, trackIndex);
			else
				requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
			break;
		case ITEM_GROUP_RINGTONE:
			if (!ringtoneAllowed)
				break;
			if (canWriteSettings())
				requestRingtoneSet(REQUEST_CODE_RINGTONE, trackIndex);
			else
				requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}		

    /**
     * Finishes a storage permission request from requestRingtoneSet using the stored
     * pendingTrackIndex; an empty grant array means the request was cancelled and nothing is set.
     * The pending fields are cleared for every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
    		int requestCode,
    		String permissions[], 
    		int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_CODE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // permission was granted
                	setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
            }
            break;
        case REQUEST_CODE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // permission was granted
                	setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_CODE_ALARM:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // permission was granted
                	setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Return from the write-settings screen: canWriteSettings is checked again directly, and when
	 * allowed the stored ringtone request moves on to the storage permission step; otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					// We were waiting on WRITE_SETTINGS permission, so now that we have it, do whatever
					// we were waiting to do, which was remembered as pendingRingtoneType
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					// User has either still denied permission to write settings, or they canceled dialog
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the repeat and shuffle indicators; ids that match none of
	 * them do nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
	    			// Play makes this screen's playlist the service's before starting at the
	    			// playlist's current index, or 0 with no playlist.
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast12071.this, audioService.getClass());
		        	int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
		        	playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackNumber);
		        	playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast12071.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12071.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
		    	// Prev and next go through the service only when it holds this playlist; otherwise
		    	// they move the playlist's current index and redraw, so the next Play starts
		    	// there.
		    	if (isPlaylistPlaying())
		    	{
					final Intent prevIntent = new Intent(audioService.getPrevAction(), null, Podcast12071.this, audioService.getClass());
					startService(prevIntent);
		    	}
		    	else
		    	{
		    		if (playlist != null)
		    		{
		    			playlist.moveToPrevious();
		    	   	 	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	   	 	if (adapter != null)
		    	   	 		adapter.notifyDataSetChanged();
		    		}
		    		else
		    			Toast.makeText(Podcast12071.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
			}
			else if (viewId == R.id.next)
			{
		    	if (isPlaylistPlaying())
		    	{
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast12071.this, audioService.getClass());
					startService(nextIntent);
		    	}
		    	else
		    	{
		    		if (playlist != null)
		    		{
		    			playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
		    	   	 	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	   	 	if (adapter != null)
		    	   	 		adapter.notifyDataSetChanged();
		    		}
		    		else
		    			Toast.makeText(Podcast12071.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
		    	{
		    		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		    		String message = getString(R.string.audio_shuffle_is_on);
		    	}
				else
				{
		    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		    		String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step; with no playlist the cycle reads the current mode as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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

	/**
	 * Sets up the list, restores dialog and refresh state, reads a one-time autoplay track from
	 * the launching Intent, then gets a playlist one of three ways: load the saved file for an
	 * expandable playlist, build it straight from resources for a fixed one, or, when the manager
	 * is already loading, wait for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast12071_activity_title);
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// themeId is read once and kept for later share fallbacks.
		if (themeId == -1)
		{
			themeId = ActivityUtils.getThemeColor(this);
		}
		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_T_UTF8_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A restored trackInfoItem means a lookup was in progress; showTrackInfo then forces
			// the playlist load below to use max age 0.
			if (trackInfoItem != null)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
	        trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
	        statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
	        if (statusText != null)
		        setTrackTitle(statusText);
	        startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
	        needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
	        playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		final Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so recreating the activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// isLoading is checked first so a load already under way is not requested a second time.
		if (!Podcast12071_PlaylistManager.isLoading(Podcast12071.this))
		{
			playlistExpandable = Playlist.isExpandable(Podcast12071.this, R.array.Podcast12071_track_types, R.array.Podcast12071_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a saved file up to 86,400,000 ms old is passed as acceptable; with
				// track info shown or being fetched the max age becomes 0.
				long maxAgeMillis = MAX_AGE_DAY_MILLISECS;
				if (showingTrackInfo || showTrackInfo)
					maxAgeMillis = 0;													// refresh this playlist right away, since we were showing info about it
				loadPlaylist(maxAgeMillis);
			}
			else
			{
    			// A fixed playlist is built directly with the same id, modes and detail activity
    			// that expandPlaylist uses, and shown at once.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.playlistId = "Podcast12071/podcast_playlist_5";
    			expander = expander.fromResources(this, R.array.Podcast12071_track_files,
    				R.array.Podcast12071_track_titles, R.array.Podcast12071_track_descriptions, R.array.Podcast12071_track_types);
    			expander.expandMode = Playlist.ExpandMode.MANUAL;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
    			expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12071_Episode";
    			playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes the flags; a restored bundle already supplied them.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(Podcast12071.this, R.array.Podcast12071_track_types, R.array.Podcast12071_track_files);
			
			// If the manager is in the middle of an expansion the spinner is started;
			// startRefreshIndicator defers it until the menu exists.
			if (Podcast12071_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}
		
		// Allow application to adjust volume with media buttons, even if an activity isn't running
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			// Rotation is recorded once, at creation.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields and clears showingTrackInfo when
	 * dismissed or cancelled; dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
	    ProgressDialog progressDialog;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
		        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		        dialog = builder.setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		        {
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
		        }).setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Only a running lookup is cancelled, and then the task, the item and the
					// managed dialog are all dropped so the next request starts fresh.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Removes share when disabled and refresh for fixed playlists, keeping refreshMenuItem in
	 * step; a refresh started before the menu existed is shown now through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (!shareMenuEnabled)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its callback does not try to show dialogs on a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * actionDone decides whether the superclass sees the item; repeat items need a playlist, and
	 * the shuffle items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionDone = false;
		switch (item.getItemId())
		{
		case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					actionDone = true;
				}
			}
			break;
		case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					actionDone = true;
				}
			}
			break;
		case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					actionDone = true;
				}
			}
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;
		case R.id.refresh:
			{
				// Refresh stores the scroll position and current track first, then expands from
				// resources; the in-memory playlist is replaced when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
	        	actionDone = true;
	        	buildEventName();
	        	getActivityTitleForAnalytics();
			}
			break;
		case R.id.preferences:
			{
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
	        	actionDone = true;
			}
			break;
		case R.id.goto_current_track:
			{
				boolean gotCurrentTrack = false;
				int currentIndex = 1;
				if (playlist != null && audioService != null)
				{
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					currentIndex = playlist.getCurrentIndex();
					gotCurrentTrack = isCurrentPlaylist && currentIndex != -1;
				}
				// The episode screen reads the playlist from the manager's static slot, so it is
				// set before that screen starts.
				if (gotCurrentTrack)
				{
					// Go to current track in playlist
					Intent i = new Intent(this, Podcast12071_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", currentIndex);
					Podcast12071_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(i);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				actionDone = true;
			}
			break;
		case R.id.share:
			{
				// Send TEXT data
				String trackInfo = "";
			    // Sharing prefers the service's now-playing text and current item uri; with no
			    // active service it falls back to the playlist's current item. The no_track
			    // placeholder text is never shared.
			    if (audioService != null && audioService.isActive())
			    {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						trackInfo = getString(R.string.listening_to, nowPlayingText);
			    	AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)	// not playing, so just check current playlist
				{
					final AudioItem audioItem = playlist.getCurrentItem();
					trackInfo = buildShareText(audioItem);
				}
			    if (trackInfo.length() == 0)
			    {
			    	 String appText = ActivityUtils.getAppName(Podcast12071.this, themeId);
			    	 trackInfo = getString(R.string.listening_to, appText);
			    }
		        Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		        startActivity(sendIntent);
	        	actionDone = true;
			}
	        break;
		case R.id.stop:
			if (audioService != null)
			{
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12071.this, audioService.getClass());
				startService(stopIntent);
			}
        	actionDone = true;
			break;
		}
		if (!actionDone)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Saves scroll position and current track on each pause and clears retainingInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 it fills the info view, hiding the heading, rule and text of every field that
	 * is empty. For dialog 3 it starts the matching lookup: stream status for live streams, tag
	 * reading through a file descriptor for asset files, or MetadataTask for any other uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog); 
		if (id == 2)
		{
			if (showingTrackInfo && infoDialogView != null)
			{
				TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
				View artistLineView = infoDialogView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
				View albumLineView = infoDialogView.findViewById(R.id.album_line);
				TextView albumView = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
				View yearLineView = infoDialogView.findViewById(R.id.year_line);
				TextView yearView = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Posted so the scroll is applied after the description is
									// laid out; trackInfoScrollY is the saved offset, or 0 for a
									// freshly shown dialog.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A live stream uri equal to lastBadHtml is not queried again; empty stream
					// info is shown instead.
					if (isNewBadHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							// A failed lookup gives null, which shows as empty stream info.
							@Override
							public void onTrackInfo(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfo(audioItem, shoutcastInfo);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					}
					else
						showTrackInfo(audioItem, ShoutcastInfo.empty());	// already tried, so show empty stream info and don't try again
				}
				else
				{
					trackInfoItem = audioItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(final String title, String album, final String artist, final String yearPublished)
						{
							// The lookup fields are cleared at once, while the dialog switch is
							// posted to the handler so it runs on the thread that created the
							// activity's Handler.
							trackInfoItem = null;
							trackInfoTask = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
									   	removeDialog(3);
									   	// An empty title falls back to the playlist's own title;
									   	// the description is the playlist's.
									   	trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									   	trackInfoArtist = artist;
									   	trackInfoAlbum = "";
									   	trackInfoYear = yearPublished;
									   	trackInfoShoutcast = "";
									   	trackInfoDescription = audioItem.description;
									   	trackInfoScrollY = 0;
									   	showingTrackInfo = true;
									   	showDialog(2);
									}
								});
							}
						}
					};
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							String assetPath = audioItem.uri;
							// Asset uris are relative to the playlist's folder when it has one;
							// for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
							assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the info dialog still appears, with
							// the playlist's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
									   	removeDialog(3);
									   	populateTrackInfo(audioItem, null);
									   	trackInfoScrollY = 0;
									   	showingTrackInfo = true;
									   	showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.uri });
					}
				}
				return;
			}
			// Reached only when no track was stored; the progress dialog is removed without
			// showing info.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						trackInfoItem = null;
					   	removeDialog(3);
					   	showingTrackInfo = false;
					}
				});
			}
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
			boolean showMenuItem = false;
			if (playlist != null && audioService != null)
			{
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				showMenuItem = isCurrentPlaylist && currentIndex != -1;
			}
			menuItem.setVisible(showMenuItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Back from the background with an expandable playlist, the manager's stored status decides:
	 * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status keeps
	 * what is shown.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
	        PlaylistStatus status = Podcast12071_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        {
	        	expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED)
	        {
	        	long maxAgeMillis = MAX_AGE_DAY_MILLISECS;
	        	loadPlaylist(maxAgeMillis);
	        }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything needed to rebuild the info dialogs and the refresh indicator is written here and
	 * read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		savedInstanceState.putString(STATE_LAST_BAD_T_UTF8_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the info dialog is up; otherwise the key is absent
		// and onCreate reads 0.
		if (showingTrackInfo && infoDialogView != null)
		{
			final View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the default play mode, binds AudioService with auto-create, starts and binds
	 * AudioCacheService, then registers the four receivers. Each receiver field also marks
	 * registration, so a later onStart does not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceStartRequested)
		{
	    	audioServiceStartRequested = true;
			final Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, Podcast12071.this, AudioService.class);
			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStartRequested)
		{
			cacheServiceStartRequested = true;
			final Intent cacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, Podcast12071.this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else
		{
			// With the cache service still bound, the two cache files are loaded again in the same
			// order as on connect.
			if (cacheServiceBound && audioCacheService != null)
			{
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast12071_cache.dat");	// append this activity's cached file on top of default
			}
		}
		if (audioCacheServiceReceiver == null)
		{
		    IntentFilter cacheFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
		    cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
		    cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		    cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
		    cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
		    cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
		    cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
		    cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		if (audioServiceReceiver == null)
		{
		    IntentFilter audioFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
		    audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
		    audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
		    audioFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
		    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null)
		{
		    IntentFilter ringtoneFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null)
		    	localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
		    IntentFilter playlistFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.broadcast.ERROR");
		    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null)
		    	localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
	}
	
	

	/**
	 * Undoes onStart: saves the playlist unless the manager is already saving, cancels the sync
	 * pass, unbinds the audio service, detaches the cache from the adapter, asks the cache to
	 * save, unbinds it, unregisters all receivers and drops cached views and the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Podcast12071_PlaylistManager.isSaving(this))
				savePlaylistToFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStartRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource(null);
		}
		// Called before the cache service reference is cleared below, so a bound service is still
		// passed in.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStartRequested = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// setTrackTitle looks the title view up again on its next call.
		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	/**
	 * -1 means the toolbar has no swatch text color, and the previous value is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTextColor, int swatchBackgroundColor)
	{
		if (swatchTextColor != -1)
			swatchColor = swatchTextColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast12071_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	 * Opens the episode screen for a non-negative position, passing the playlist through the
	 * manager's static slot; the launch goes through AdLoader.showThen with an AdLoadCallback
	 * carrying the Intent.
	 */
	@Override
	public void onEpisodeClick(int episodeId)
	{
		if (episodeId < 0)
			return;
	    Intent i = new Intent(Podcast12071.this, Podcast12071_Episode.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    i.putExtra("TRACK_INDEX", episodeId);
	    Podcast12071_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showThen(this, new AdLoadCallback(this, i));
	}

	/**
	 * Builds the per-track menu, with the position as each item's id. Without a cache service only
	 * share can be added. Remote tracks not yet cached get download, cancel and stream entries by
	 * cache status; local or cached tracks get play, pause, stop and delete by the playlist's
	 * playback state; rewind appears in both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Populate context menu for the episode at this position in the playlist
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null)
		{
			boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isFileCached(audioItem.uri))
			{
				// Remote track that has not been downloaded
				if (downloadMenuEnabled)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
					// Example: status NONE offers download-and-play and download; STREAMING offers
					// download only; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offer neither.
					boolean enabled = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
					if (enabled)
					{
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
							menu.add(ITEM_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(ITEM_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean enabled = audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (enabled)
					menu.add(ITEM_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
				// Stream is offered unless the track is streaming, downloading, downloaded or
				// playing; QUEUED still allows it.
				enabled = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
				if (enabled)
					menu.add(ITEM_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				boolean isPlayingCurrent = isCurrentPlaylist && playlist.isCurrentIndex(position);
				if (isPlayingCurrent && audioService.isPlaying())
					menu.add(ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				if (isPlayingCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					// Rewind appears for the current track once its position is past 0, or for
					// other tracks whose cache index is above 0.
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getCacheIndex(audioItem.uri) > 0)
				{
					menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isPlayingCurrent = isCurrentPlaylist && playlist.isCurrentIndex(position);
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this track is the current one and already playing; pause
				// also covers Preparing, and stop appears for any state but Stopped.
				if (!(isPlayingCurrent && state == AudioService.PlaybackState.Playing))
				{
					menu.add(ITEM_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						menu.add(ITEM_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					if (state != AudioService.PlaybackState.Stopped)
						menu.add(ITEM_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCacheService.getCacheIndex(audioItem.uri) > 0)
				{
					menu.add(ITEM_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				if (audioItem != null && audioCacheService.isFileCached(audioItem.uri))
				{
					menu.add(ITEM_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled)
			menu.add(ITEM_GROUP_SHARE_TEXT, position, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Makes audioPlaylist the service's playlist. When the service holds a different copy of the
	 * same playlist, the new copy's current index is moved to the track the service is on and its
	 * playback state is copied. If the service holds some other playlist the method returns
	 * without changing anything; with no service playlist the new one is set directly.
	 */
	private void syncPlaylistWithService(Playlist audioPlaylist)
	{
		if (audioService == null || audioPlaylist == null)
			return;
		Playlist serviceListPlaylist = audioService.getPlaylist();
		if (serviceListPlaylist != null)
		{
			Playlist.getDefaults();
			if (!serviceListPlaylist.isEqualTo(playlist))
			{
				if (!serviceListPlaylist.isSamePlaylist(audioPlaylist))
				{
					return;													// no use updating things when service playlist does not match
				}
				// The service's index is kept only when it still names the item being played;
				// otherwise that item is searched for in the new list, by item and then by uri.
				// Example: service index 4 naming a different item than the one playing, which now
				// sits at 2, gives 2.
				int savedTrackIndex = serviceListPlaylist.getCurrentIndex();
				if (savedTrackIndex == -1 || !AudioItem.areSame(serviceListPlaylist.getItem(savedTrackIndex), audioService.getCurrentItem()))
				{
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null)
					{
						savedTrackIndex = audioPlaylist.indexOf(currentAudioItem);
						if (savedTrackIndex == -1)
							savedTrackIndex = audioPlaylist.indexOfUri(currentAudioItem.uri);
					}
					else
						savedTrackIndex = -1;
				}
				// A search that found nothing (-1) or an out-of-range index leaves the new list's
				// own current index.
				if (audioPlaylist.isValidIndex(savedTrackIndex))
				{
					audioPlaylist.setCurrentIndex(savedTrackIndex);
				}
			}
			audioPlaylist.state = audioService.getState();
		}
		audioService.setPlaylist(audioPlaylist);
		audioService.playerType = 2;
	}
	
	/**
	 * Looks the title view up lazily and caches it; the text is stored in statusText even when no
	 * view is found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Sets the playlist's current index, hands the playlist to the service and starts the track.
	 * The item comes from the adapter, so with no adapter nothing plays. If the service was not
	 * bound, the play Intent is also used to bind it.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
    	if (audioItem != null && audioService != null)
    	{
   			audioService.setPlaylist(playlist);
   			audioService.playerType = 2;
   			audioService.setActive(true);
   			Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast12071.this, audioService.getClass());
   			playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
   			if (audioCacheService != null)
   			{
   	   			// The cache service's index for the uri is sent as SEEK_TO only when it is 0 or
   	   			// more; a negative value adds no extra.
   	   			int seekPosition = audioCacheService.getCacheIndex(audioItem.uri);
   	   			if (seekPosition >= 0)
   	   				playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
   			}
			startService(playIntent);
			// Clearing the view makes setTrackTitle find it again on its next call.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				audioServiceStartRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks for mounted external storage, a valid track that is not a live stream and, for
	 * ringtones, a phone radio, then starts SetRingtoneService with the item, the playlist folder
	 * and the sound type; each failure shows a toast instead.
	 */
	private void setTrackAsSound(int trackIndex, int soundType)
	{
   	 	if (!isExternalStorageMounted())
   	 	{
   	 		Toast.makeText(Podcast12071.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
   	 		return;
   	 	}
		if (playlist != null)
		{
			final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
			   	 	Toast.makeText(Podcast12071.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			   	 	return;
				}
	    		if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE)
	    		{
	    			Toast.makeText(Podcast12071.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    			return;
	    		}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
			else
				Toast.makeText(Podcast12071.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Podcast12071.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony()
	{
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
    /**
     * Only the three sound types have labels; any other value throws, so callers pass SOUND_TYPE_*
     * constants.
     */
    private String getSoundTypeLabel(int type)
    {
        String name;
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * "Podcast" lowercased plus "_event" gives "podcast_event".
     */
    private static String buildEventName()
    {
    	return "Podcast".toLowerCase() + "_event";
    }

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it to
	 * Podcast12071_playlist.json afterwards, then shows the spinner; the answer arrives as
	 * PLAYLIST_EXPANDED or as an ERROR whose status ERROR_EXPANDING stops the spinner.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12071_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast12071/podcast_playlist_5";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		expander.repeatMode = repeatMode;
		String playerName = "com.zalnodor.murottalalquran.quranmp3.Podcast12071_Episode";
		expander.detailActivityClassName = playerName;
		Playlist newPlaylist = expander.build();
		// Save a static copy of the new playlist, before expanding it, so manager can get it
		Podcast12071_PlaylistManager.setLoadedPlaylist(newPlaylist);
		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12071_track_files);
		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12071_track_titles);
		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12071_track_descriptions);
		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12071_track_types);
		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12071_playlist.json");
		expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshIndicator();
	}
	
	/**
	 * Asks the manager to read the saved playlist file with maxAgeMillis as the allowed age; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.action.LOAD", null, Podcast12071.this, Podcast12071_PlaylistManager.class);
		String playlistFilename = "Podcast12071_playlist.json";
		loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", playlistFilename);
		loadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use, or swaps its playlist and cache source, restores the saved
	 * scroll position, then handles a pending autoplay when a service is present. An explicit
	 * autoplay track is cleared even if it did not play; autoPlayPending is cleared after its
	 * check.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
	    if (recyclerView.getAdapter() == null)
	    {
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12071));
	    }
	    else
	    {
	     	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	     	if (adapter != null)
	     	{
	     		adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheSource(audioCacheService);
	     	}
	    }
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a service paused on this same playlist keeps the user's paused track; a
				// stopped service, or one paused on another playlist, starts the autoplay track.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList))
				{
					playTrackAt(autoPlayTrack);
				}
				// Cleared whether or not the track started, so autoplay is tried only once.
				autoPlayTrack = -1;															// autoplay once only
			}
			else if (autoPlayPending)
			{
				boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList))
				{
					playTrackAt(0);
				}
			}
			else
				return;
			autoPlayPending = false;
		}
	}
	
	/**
	 * Get current shuffle mode, if available.  If not, get default shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
	    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    if (shuffleMode == null)
	    {
	    	if (playlist != null)
	    		shuffleMode = playlist.shuffleMode;
	    	else if (audioService != null)
	    		shuffleMode = audioService.getShuffleMode();
	    	else
	    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	    return shuffleMode;
	}

	/**
	 * True when the service holds a playlist that counts as the same as this one, whether or not
	 * audio is sounding.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Reads the list index saved by savePlaybackState from this activity's private preferences; 0
     * on first run.
     */
    private void restoreScrollPosition()
    {
    	// Restore last scroll(list index) position
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
    }

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
	 * name and current track index; commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        	if (sharedPreferences != null)
        	{
        		SharedPreferences.Editor editor = sharedPreferences.edit();
        		if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
        	}
		}
	}

	private void setCurrentTimeText(String strDuration)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(strDuration);
	}
	
    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * named preferences file. A single Toast is reused, so quick taps replace its text instead of
     * queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(newRepeatMode);
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
	    	if (toastText != null && toastText.length() > 0)
	    	{
	    		// Created once with empty text and then only updated.
	    		if (toast == null)
	    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    		if (toast != null)
	    		{
	    			toast.setText(toastText);
	    			toast.show();
	    		}
	    	}
		}
    }
	
	/**
	 * The manager reads the playlist from its static slot, so it is set just before the SAVE
	 * Intent goes out.
	 */
	private void savePlaylistToFile()
	{
		String filename = "Podcast12071_playlist.json";
		Intent saveIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12071.PlaylistManager.action.SAVE", null, this, Podcast12071_PlaylistManager.class);
		saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", filename);
		Podcast12071_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Starts a new pass each call and keeps only the latest task for onStop to cancel.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
    	if (cacheSyncTask != null)
    		cacheSyncTask.execute();
	}

	/**
	 * False for a null service or an empty name; otherwise checks whether the path the cache
	 * service builds for the name exists.
	 */
	private boolean isCacheFileOnDisk(AudioCacheService audioCacheService, String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Clears the lookup state, then on the handler swaps the progress dialog for the info dialog
	 * and records the uri check.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoItem = null;
		trackInfoTask = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
				   	removeDialog(3);
					populateTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * For stream info other than the shared empty instance, the title gains the current song after
	 * a blank line and the shoutcast block lists status, listeners, peak, maximum and bitrate, one
	 * per line. Otherwise only the playlist's title and description are shown; artist, album and
	 * year are always blank here.
	 */
	private void populateTrackInfo(AudioItem audioItem, ShoutcastInfo info)
	{
    	String title;
    	String artist;
    	String album;
    	String year;
    	String shoutcast;
    	String description;
    	if (info != null && info != ShoutcastInfo.empty())
    	{
    		String separator = System.getProperty("line.separator");
	    	// Example: title "Radio" and song "Song A" give "Radio", two line separators, then
	    	// "Song A"; an empty song leaves the title unchanged.
	    	title = info.getSongTitle().length() > 0 ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
	       	artist = "";
	       	album = "";
	       	year = "";
	    	// Any non-zero status reads as online.
	    	shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
	    		+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
	    		+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
	    		+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
	    		+ getString(R.string.metadata_bitrate, info.bitrate);
	    	description = audioItem.description;
    	}
    	else
    	{
    		title = audioItem.title;
           	artist = "";
        	album = "";
        	year = "";
    		shoutcast = "";
    		description = audioItem.description;
    	}
    	trackInfoTitle = title;
    	trackInfoArtist = artist;
    	trackInfoAlbum = album;
    	trackInfoYear = year;
    	trackInfoShoutcast = shoutcast;
    	trackInfoDescription = description;
	}

    /**
     * Check if we have a new bad html, to avoid endless retry loop
     * @param html
     */
    private boolean isNewBadHtml(String html)
    {
    	// True for any non-null uri that differs from lastBadHtml; a null uri is never new.
    	String badHtml = html;
    	boolean isNewBadHtml = false;
        if (badHtml != null)
        {
        	if (!badHtml.equals(lastBadHtml))
        		isNewBadHtml = true;
        }
        return isNewBadHtml;
    }

	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument; back or
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(prompt)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Before API 23 writing settings needs no special grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	
    /**
     * Stores the request and, on OK, opens the system write-settings screen for this package;
     * onActivityResult checks again and resumes the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
    	pendingRingtoneType = requestCode;
    	pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// request write settings permission
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
					startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
    }
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise records that
	 * onCreateOptionsMenu should expand it later.
	 */
	private void startRefreshIndicator()
	{		
	   	boolean willStartWhenReady = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			willStartWhenReady = false;
		}
		startProgressWhenReady = willStartWhenReady;
	}

	/**
	 * Collapses the indicator if shown and cancels any deferred start.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
}
