/*
 * Runs playlist load, expand and save requests, one intent at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress with readStatus and the isLoadingOrExpanding-style helpers. A successful load
 * or expand puts its result in the static currentPlaylist, and the expand and save actions read it
 * from there, so a load (or setCurrentPlaylist) must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the active loader and expander as cancelled and
 * stops the service.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11973_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance; replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it after
	 * or before their work.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_CANCEL =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.action.CANCEL";

	static final String ACTION_EXPAND =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.action.EXPAND";

	static final String ACTION_SAVE =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.action.SAVE";

	static final String EXTRA_FILES_RES_ID =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.action.LOAD";

	static final String BROADCAST_PLAYLIST_LOADED =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = 
			"com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager.";

	static final String EXTRA_FILENAME =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; applies only when a load intent lacks
	 * EXTRA_MAX_AGE_MILLISECS, since createLoadIntent always supplies 0.
	 */
	static final long MAX_AGE_MS_DEFAULT = 24L * 60 * 60 * 1000;

	private static final String PREFS_NAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11973.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Mirrors the last value written to preferences by setStatus; broadcastError and the
	 * not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Podcast11973_PlaylistManager()
	{
		super("Podcast11973_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11973_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);	// no age limit
		return intent;
	}

	/**
	 * Returns null and leaves a status of STALE, NOT_FOUND or ERROR_LOADING when nothing is
	 * loaded; if the loader is cancelled, no branch runs, the status stays LOADING and the caller
	 * detects the cancel. Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of
	 * 90,000,000, which exceeds the limit, so STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// Assigned to the field before reading, so a cancel arriving during readFile can reach
		// this loader.
		storage = new Playlist.PlaylistLoader();
		
		try
		{
			if(storage != null)
			{
				// Taken before the read, so the time spent reading is not counted toward the
				// file's age.
				long timeNow = System.currentTimeMillis();
				storage.readFile(this, filename);
				if(!storage.isCancelled() && !storage.isFailed())
				{
					if(maxAgeMilliseconds > 0)	// age limit is currently enforced
					{
						long ageMilliseconds = timeNow - storage.timestamp;
						// A negative age means the stored timestamp is later than now; that is
						// treated as stale too.
						if(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)	// too old for us to continue?
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// FRESH is set only after createPlaylist returns. If it throws an IOException,
					// the status becomes ERROR_LOADING instead.
					playlist = storage.createPlaylist(this);					
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(storage.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Static so any context can poll; returns UNKNOWN when nothing has been stored yet. Values are
	 * written only through putStatus with name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS_KEY))
		{
			return PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}

	public static String getPackagePrefix()
	{
		return EXTRA_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
	 * whatever filename was given. SAVING is set before writing so that onDestroy leaves the
	 * storage alone while it writes.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;	// playlist and filename are required
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loader from an earlier load with one that wraps the playlist for writing.
		storage = new Playlist.PlaylistLoader(playlist);
		if(storage != null)
		{
			try
			{
				storage.writeFile(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}			
		}
	}

	/**
	 * Every status change passes through here so the field and the stored preference never differ.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a poller calling readStatus afterwards sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failing status first; every call site in
	 * this class does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, which remains after the service stops, so they
	 * report the last status written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because the broadcast helpers use it and need the service context.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread. The loader is not cancelled while SAVING because storage then holds
	 * the writer; an expander that is waiting or expanding is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if(status!=PlaylistStatus.SAVING && storage!=null)
		{ // check that next line isn't slow, it runs on the main thread!
			if(storage.isLoading() || storage.isWaiting()) // is playlist loading now or loading-and-expanding?
			{
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander!=null && (expander.isWaiting() || expander.isExpanding()))
		{ // playlist expanding now
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
	        final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is written first so pollers see progress; the filename check below then
				// overwrites it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds;
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MS_DEFAULT);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;	// filename must be specified in the intent extra-params
				}
				playlist = loadPlaylist(filename,maxAgeMilliseconds);
				// Checked after loading because a cancel can arrive while readFile runs; any one
				// of the three flags counts.
				boolean cancelledPriorToOrAfterLoading = cancelled 
					|| (storage!=null && storage.isCancelled())
					|| (this.expander!=null && this.expander.isCancelled());
				if(cancelledPriorToOrAfterLoading)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null)
				{ // successfully loaded
					if(playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else
				{ // failed to load
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads a snapshot of the shared playlist, so expanding needs a playlist loaded or
				// set beforehand.
				Playlist srcPlaylist = currentPlaylist;
				if(srcPlaylist != null)
				{
					String srcPlaylistId = srcPlaylist.id;
					// The four ids default to 0 when absent; each must name a string-array
					// resource for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point skips reading the resources and
					// building.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if(srcPlaylist != null)
					{
						String[] files;
						String[] titles;
						String[] trackTypes;
						String[] descriptions;

						Resources resources = this.getResources();
						if(resources != null)
						{
							// Stored in the field before building so a cancel can reach it while
							// addTracks runs.
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if(expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descsResId);
								trackTypes = resources.getStringArray(trackTypeResId);
								// copy the remaining playlist settings
								expander.author = srcPlaylist.author;
								expander.description = srcPlaylist.description;
								expander.imageUrl = srcPlaylist.imageUrl;
								expander.link = srcPlaylist.link;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build discards the built playlist instead of publishing
					// it.
					boolean cancelledExpandingOrAfter = expander!=null && expander.isCancelled();
					if(cancelledExpandingOrAfter)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
						return;
					}
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before currentPlaylist is
						// swapped for the expanded one below.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if(playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				}
				else
				{
					// Reached when no playlist was loaded or set before the expand request.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; savePlaylist reports ERROR_SAVING if none is set.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{ // cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
	 * effect while a long job is still running on the worker thread. stopSelf leads to onDestroy,
	 * which repeats its own cancel checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(storage != null)
			{
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		// Cancel intents are queued as well and later reach the empty ACTION_CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
