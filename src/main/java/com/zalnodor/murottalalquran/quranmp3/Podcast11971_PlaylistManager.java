/*
 * Loads, expands and saves one playlist in an IntentService, which runs each queued intent in turn
 * on a worker thread. The playlist is kept in a static field that getCurrentPlaylist and
 * setCurrentPlaylist share with callers, and expand and save both work on it, so it must be loaded
 * or set first. Each step records a PlaylistStatus in a field and in private SharedPreferences, so
 * other components can poll it through readStatus without the service instance. Outcomes go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or an error that carries the status name.
 * Cancel intents are acted on in onStartCommand, which can reach the loader and expander while a
 * job is still running on the worker thread.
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

public class Podcast11971_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them and mark them cancelled.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander 	playlistExpander;

	/**
	 * Set only by a cancel intent in onStartCommand. The load and expand paths check it after
	 * their work, and the expand path also checks it before starting.
	 */
	private volatile boolean 				cancelled;
	/**
	 * Kept in step with the preferences by setStatus. broadcastError reads it for EXTRA_STATUS, so
	 * each path sets the status before broadcasting.
	 */
	private volatile PlaylistStatus 		status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager			broadcastManager;

	/**
	 * Static, so it outlives this service instance within the process and is visible to the static
	 * accessors.
	 */
	private static Playlist					currentPlaylist;

	public Podcast11971_PlaylistManager() 
	{
		// The name is used for the IntentService worker thread.
		super(Podcast11971_PlaylistManager.class.getSimpleName());
	}

	@Override
    public void onCreate() 
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A loader that is writing a save is left alone. Only a loader that is waiting or loading
		// is marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (playlistLoader != null))
		{
			if (playlistLoader.isWaiting() || playlistLoader.isLoading())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isWaiting() || playlistExpander.isExpanding()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Writes the field and then the preferences. storeStatus uses commit, so a readStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		storeStatus(STATUS, status);
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING with no write. Otherwise
	 * the playlist is wrapped in a new loader that replaces the field, so cancel and onDestroy see
	 * it. An IOException from writeFile also gives ERROR_SAVING and an error broadcast, and
	 * success gives SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				boolean saved = false;
				try 
				{
					playlistLoader.writeFile(this, filename);
					saved = true;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				if (saved)
				{
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
    /**
     * Builds an intent to pass to startService. A max age of 0 skips the staleness test in
     * loadPlaylist, while an intent without that extra gets DEFAULT_MAX_PLAYLIST_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
    	Intent i = new Intent(Podcast11971_PlaylistManager.ACTION_LOAD, null, context, Podcast11971_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// No maximum age
        return i;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread as soon as an intent arrives, so a cancel can
		// reach the loader or expander while onHandleIntent is still busy with the current job.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// Even a cancel intent is queued here, and it later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			// Saving writes currentPlaylist, not any playlist carried in the intent.
			if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(Podcast11971_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(p, filename);
			} 
			else if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Podcast11971_PlaylistManager.EXTRA_FILENAME);
				// With no max age extra, a file older than 24 hours counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(Podcast11971_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Loading or expanding may have been cancelled meanwhile.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before sendBroadcast, so a receiver that calls getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = p;
						messageIntent.putExtra(EXTRA_FILENAME,    filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

						broadcastManager.sendBroadcast(messageIntent);
					}
					else
					{
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						messageIntent.putExtra(EXTRA_STATUS,   status.name());
						messageIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(messageIntent);
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = currentPlaylist;

				String      playlistId = null;
				int         filesResId = 0;
				int         titlesResId = 0;
				int         descriptionsResId = 0;
				int         trackTypesResId = 0;
				String      filename;
				boolean     saveAfterExpanding = false;
				Playlist    newPlaylist = null;
				
				if (p != null)
				{
					playlistId			= p.id;
					// Each res id extra must name a string array resource. An extra that is
					// missing reads as 0.
					filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId 	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename            = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename counts as none and disables saving. A null filename still
					// reads the save flag, and if the flag is set, savePlaylist then reports
					// ERROR_SAVING.
					if ("".equals(filename))
					{
						filename = null;
					}
					else
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion began ends the job here, with the
					// error broadcast carrying the playlist id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						newPlaylist = null;
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the current playlist's id and metadata,
							// adds tracks from the four parallel string arrays and builds a new
							// Playlist.
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.title = p.title;
								playlistExpander.author = p.author;
								playlistExpander.description = p.description;
								playlistExpander.imageUrl = p.imageUrl;
								
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel from the main thread during addTracks marks the expander, and the
					// built result is then thrown away.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						newPlaylist = null;
						broadcastError(null, p.id);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets p, the playlist that was expanded, before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(p);
						if (newPlaylist != null)
						{
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(messageIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so receivers get that first and
							// then a saved or error broadcast.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						// A null build result, or missing resources, ends here with the id of the
						// original playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Handled in onStartCommand(), before it invokes this method.
			}
		}
	}
	
	/**
	 * Null until a load succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	private static String STATUS = "STATUS";

	/**
	 * Reads the stored status, so it works from any context without the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	private static String PACKAGE_PREFIX = "com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.";

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
	
	private static String ACTION              = "" + "com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.action";
	public  static String ACTION_LOAD         = "" + ACTION + ".LOAD";
	private static String ACTION_SAVE         = "" + ACTION + ".SAVE";
	public  static String ACTION_EXPAND       = "" + ACTION + ".EXPAND";
	public  static String ACTION_CANCEL       = "" + ACTION + ".CANCEL";
	
	public static String EXTRA                = "" + "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra";
	public static String EXTRA_FILENAME       = "" + EXTRA + ".FILENAME";
	private static String EXTRA_FILES_RES_ID  = "" + EXTRA + ".FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = "" + EXTRA + ".TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = "" + EXTRA + ".DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID  = "" + EXTRA + ".TRACK_TYPES_RES_ID";

	private static String EXTRA_SAVE_AFTER_EXPANDING = "" + EXTRA + ".SAVE_AFTER_EXPANDING";
	private static String EXTRA_MAX_AGE_MILLISECS = "" + EXTRA + ".MAX_AGE_MILLISECS";
	public  static String EXTRA_PLAYLIST_ID = "" + EXTRA + ".PLAYLIST_ID";
	public  static String EXTRA_STATUS = "" + EXTRA + ".STATUS";
	
	/**
	 * PACKAGE_PREFIX ends with a dot, so this gives the prefix followed by "broadcast".
	 */
	private static String BROADCAST = "" + PACKAGE_PREFIX + "broadcast";
	
	public  static String  BROADCAST_PLAYLIST_LOADED = "" + BROADCAST + ".PLAYLIST_LOADED";							// Loaded playlist is ready to use.
	public  static String  BROADCAST_PLAYLIST_NOT_LOADED = "" + BROADCAST + ".PLAYLIST_NOT_LOADED";					// No playlist could be loaded.
	
	private static String  BROADCAST_PLAYLIST_EXPANDED = "" + BROADCAST + ".PLAYLIST_EXPANDED";
	public  static String BROADCAST_PLAYLIST_SAVED   = "" + BROADCAST + ".PLAYLIST_SAVED";
	
	public  static String BROADCAST_ERROR             = "" + BROADCAST + ".ERROR"; 									// Sent when loading, expanding or saving failed or was cancelled.
	
	private static String SHARED_PREFERENCES_FILENAME = "com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager";
	
	/**
	 * EXTRA_STATUS is taken from the status field at call time. The filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
			{
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null)
			{
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The new loader replaces the field so a cancel can reach it. The age is the start time minus
	 * the file's stored timestamp. For example, with a max age of 86,400,000 ms and a timestamp
	 * 90,000,000 ms old, the age exceeds the limit, so the status is STALE and the result is null.
	 * A negative age, meaning a timestamp in the future, is also stale, and a max age of 0 skips
	 * the test. A cancelled read leaves the status as LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try 
			{
				long workingTimeMillis = System.currentTimeMillis();
				
				playlistLoader.readFile(this, filename);

				if (playlistLoader.isCancelled())
				{
					playlist = null;
				}
				else if (playlistLoader.isFailed())
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long    csvAge = workingTimeMillis - playlistLoader.timestamp;

					if ((maxAgeMilliseconds > 0) && ((csvAge < 0) || (csvAge > maxAgeMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only this branch returns a playlist. It sets FRESH and tells
						// AudioService before returning.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException extends IOException, so its catch must come first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
        return playlist;
    }

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Returns UNKNOWN when the key is absent. Stored values come from storeStatus, which writes
	 * name(), so valueOf maps them back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets a caller supply the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void storeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(name, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows setStatus.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * True while the stored status is LOADING or EXPANDING, whichever instance wrote it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
}
