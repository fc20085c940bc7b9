/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a file through a
 * Playlist.PlaylistLoader and stores the result in the static currentPlaylist. An EXPAND rebuilds
 * that playlist with tracks from string-array resources and may then save it. A SAVE writes
 * currentPlaylist to a file. Every status change is also written to SharedPreferences, so the
 * static readStatus helpers can answer from other components without a service instance. A CANCEL
 * is intercepted in onStartCommand on the main thread, so it can reach a loader or expander while
 * the worker is busy.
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

//--------------------------------------------------------------------------------------------------------------
// Podcast11948_PlaylistManager handles loading, saving and expanding playlists.
// Each of those actions places an entry in an internal queue
// Should start up as a service and shutdown when the queue is empty.
//--------------------------------------------------------------------------------------------------------------
public class Podcast11948_PlaylistManager extends IntentService
{

	// Most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so volatile keeps
	 * both views current; broadcastError also copies its name into the broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each LOAD and by each save, so a CANCEL or onDestroy acts on whichever loader
	 * was made last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only from onStartCommand on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	//----------------------------------------------------------------------------------------------
	// createLoadIntent
	//----------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Podcast11948_PlaylistManager.Action.LOAD,
				null, context, Podcast11948_PlaylistManager.class);

		intent.putExtra(Podcast11948_PlaylistManager.Extra.FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age; without the extra, onHandleIntent would default
		// to one day.
		intent.putExtra(Podcast11948_PlaylistManager.Extra.MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	

	//----------------------------------------------------------------------------------------------
	// loadPlaylist
	//----------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. Status
		// becomes STALE, NOT_FOUND or ERROR_LOADING; on cancel it is left as the caller set it.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long   now = System.currentTimeMillis();

				playlistLoader.readFile(this, filename);

				boolean cancelledOrFailed = (playlistLoader.isCancelled() || playlistLoader.isFailed());

				if (!cancelledOrFailed)
				{
					// Example: with maxAgeMillis 86,400,000 (one day) and an age of 90,000,000 ms,
					// the check below gives STALE; a negative age, from a timestamp later than
					// now, is treated as stale too.
					long   age = now - playlistLoader.timestamp;

					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						// The playlist is too old. Treat it as if it didn't exist.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it hears of a playlist that the caller may still
						// discard.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//--------------------------------------------------------------------------------------------------------------
	// readStatus
	//--------------------------------------------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs;

		// This must be the same preferences name and key ("STATUS") that persistStatus writes, or
		// readers would always see UNKNOWN.
		prefs = context.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			loadStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return loadStatus;
	}

	//----------------------------------------------------------------------------------------------
	// getActionPrefix
	// Prefix of the action and broadcast names.
	//----------------------------------------------------------------------------------------------
	public static String getActionPrefix()
	{
		// The trailing dot makes the concatenations read like "...PlaylistManager.action.LOAD";
		// the Extra keys below do not use this prefix.
		return "com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager.";
	}

	//----------------------------------------------------------------------------------------------
	// setCurrentPlaylist
	//----------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	//----------------------------------------------------------------------------------------------
	// Action
	//----------------------------------------------------------------------------------------------
	static class Action
	{
		public static final String LOAD = getActionPrefix() + "action.LOAD";
		public static final String SAVE = getActionPrefix() + "action.SAVE";
		public static final String CANCEL = getActionPrefix() + "action.CANCEL";
		public static final String EXPAND = getActionPrefix() + "action.EXPAND";
	}

	//----------------------------------------------------------------------------------------------
	// Extra
	//----------------------------------------------------------------------------------------------
	static class Extra
	{
		public static final String FILENAME = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String PLAYLIST_ID = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS";
		public static final String SAVE_AFTER_EXPANDING = "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	//----------------------------------------------------------------------------------------------
	// Broadcast
	//----------------------------------------------------------------------------------------------
	static class Broadcast
	{
		public final static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		public final static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public final static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public final static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public final static String ERROR = getActionPrefix() + "broadcast.ERROR";
	}

	//----------------------------------------------------------------------------------------------
	// onCreate
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result goes through this manager, so the broadcasts stay inside the app process;
		// it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//----------------------------------------------------------------------------------------------
	// onDestroy
	//----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// During a save, playlistLoader holds the writer, so it is left alone so that the write is
		// not marked cancelled; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)	// i.e. not in middle of saving
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isLoading() || playlistLoader.isWaiting())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isExpanding() || playlistExpander.isWaiting())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	//----------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------
	public Podcast11948_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Podcast11948_PlaylistManager");
	}
	
	//----------------------------------------------------------------------------------------------
	// onHandleIntent
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService can pass a null intent when the service is restarted, and such a call does
		// nothing.
		if (intent != null)
		{
			final String action = intent.getAction();

			//------------------------------------------------------------------------------------------
			// LOAD action
			//------------------------------------------------------------------------------------------
			if (Action.LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Extra.FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long   maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
						android.text.format.DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel from onStartCommand, from the loader's own state, or from an
					// expander left by an earlier EXPAND all win over a successful read; the
					// loaded playlist is then dropped and not made current.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Notify

							if (playlist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(Broadcast.PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist changes only on success, and later EXPAND and
								// SAVE requests work on this value.
								currentPlaylist = playlist;

								resultIntent.putExtra(Extra.FILENAME, filename);
								resultIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(resultIntent);
							}
							
							return;
						}
						else
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
							resultIntent.putExtra(Extra.STATUS, status.name());
							resultIntent.putExtra(Extra.FILENAME, filename);

							broadcastManager.sendBroadcast(resultIntent);
							
							return;
						}
					}
				}

				// Reached only after the empty-filename error, because the other branches return
				// earlier.
				return;
			}

			//------------------------------------------------------------------------------------------
			// EXPAND action
			//------------------------------------------------------------------------------------------
			else if (Action.EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field, so a call to setCurrentPlaylist during the
				// expansion does not change which playlist is rebuilt or reported.
				final Playlist origPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (origPlaylist != null)
				{
					final String origPlaylistID = origPlaylist.id;
					// Absent resource IDs default to 0, and those are passed as they are to
					// getStringArray below.
					final int filesResID = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extra.FILENAME);
					// A null filename passes the empty-string test, so the flag can still be true;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && 
							intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The expander starts with only the id and title; the rest of the
							// metadata is copied from the original just below, so the expanded
							// playlist keeps it.
							playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, 
									origPlaylist.title);

							if (playlistExpander != null)
							{
								String files[] = res.getStringArray(filesResID);
								String titles[] = res.getStringArray(titlesResID);
								String descriptions[] = res.getStringArray(descriptionsResID);
								String trackTypes[] = res.getStringArray(trackTypesResID);

								playlistExpander.author = origPlaylist.author;
								playlistExpander.imageUrl = origPlaylist.imageUrl;
								playlistExpander.description = origPlaylist.description;
								playlistExpander.link = origPlaylist.link;

								// A null from build leads to ERROR_EXPANDING below, unless the
								// expander was cancelled.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled by onStartCommand or onDestroy while addTracks
					// or build run, and in that case the result is ignored and CANCELLED_EXPANDING
					// is reported.
					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, before currentPlaylist
							// is replaced by the expanded one.
							AudioService.onPlaylistExpanded(origPlaylist);
							
							if (expandedPlaylist != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// After this, a plain SAVE writes the expanded playlist.
								currentPlaylist = expandedPlaylist;
								
								resultIntent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(resultIntent);
							}
							
							if (saveAfterExpanding)
							{
								// Runs after the EXPANDED broadcast, so the persisted status then
								// moves on to SAVING and ends as SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}

							return;
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
									(origPlaylistID == null ? null : origPlaylistID));

							return;
						}
					}
					else // if was canceled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistID);

						return;
					}
				}
				else
				{
					// With no current playlist, there is neither a filename nor a playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
			}
			
			//------------------------------------------------------------------------------------------
			// SAVE action
			//------------------------------------------------------------------------------------------
			else if (Action.SAVE.equals(action))
			{
				// SAVING must be set before the write starts, because onDestroy checks it to avoid
				// cancelling the loader used for writing.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current; if no load or expansion has set it, savePlaylist
				// reports ERROR_SAVING.
				Playlist saveMe = currentPlaylist;
				final String filename = intent.getStringExtra(Extra.FILENAME);
				savePlaylist(saveMe, filename);
			}
			
			//----------------------------------------------------------------------------------------------
			// CANCEL action
			//----------------------------------------------------------------------------------------------
			else if (Action.CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Save playlist
	//----------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist saveMe, String filename)
	{
		// A null playlist, a null filename or an empty filename all end in ERROR_SAVING with a
		// broadcast that carries the filename, if there is one.
		if (saveMe == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
	
			// The loader is built around the playlist to write it, and it replaces the field, so a
			// CANCEL during the save reaches this loader.
			playlistLoader = new Playlist.PlaylistLoader(saveMe);
			
			if (playlistLoader == null)
			{
				return;
			}
	
			try
			{
				playlistLoader.writeFile(this, filename);
				// SAVED and its broadcast happen only when writeFile returns without an exception.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// setStatus
	//----------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The field is updated before the preference write, and each caller sets the status before
		// broadcasting, so broadcastError always sends the status that was just set.
		persistStatus("STATUS", status);
	}

	//----------------------------------------------------------------------------------------------
	// broadcastSaved
	//----------------------------------------------------------------------------------------------
	private void broadcastSaved(String filename)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(Broadcast.PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(Extra.FILENAME, filename);
		
		broadcastManager.sendBroadcast(resultIntent);
	}

	//----------------------------------------------------------------------------------------------
	// persistStatus
	// Stores the status in SharedPreferences, where clients can read it later.
	//----------------------------------------------------------------------------------------------
	private void persistStatus(String name, PlaylistStatus value)
	{
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.Podcast11948.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, value.name());
				// commit writes at once, on the worker thread here, so a readStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// broadcastError
	//----------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistID)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(Broadcast.ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at the call, which is why every caller sets the status
		// first.
		resultIntent.putExtra(Extra.STATUS, status.name());

		if (filename != null)
		{
			resultIntent.putExtra(Extra.FILENAME, filename);
		}

		if (playlistID != null)
		{
			resultIntent.putExtra(Extra.PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(resultIntent);
	}

	//----------------------------------------------------------------------------------------------
	// getCurrentPlaylist
	//----------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//----------------------------------------------------------------------------------------------
	// isExpanding
	//----------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status instead of the instance field, so it works from any
		// component, including when no service is running.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------------------------------------------------------------
	// isLoadingOrExpanding
	//----------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus loadStatus = readStatus(context);

		// Example: a persisted LOADING or EXPANDING gives true; SAVING, FRESH or UNKNOWN give
		// false.
		return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------------------------------------------------------------
	// isSavingOrExpanding
	//----------------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus loadStatus = readStatus(context);

		return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------------------------------------------------------------
	// onStartCommand
	//----------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Handled here on the main thread, because onHandleIntent only reaches an intent after
			// the one in progress finishes; stopSelf then stops the service, which runs onDestroy.
			if (Action.CANCEL.equals(action))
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
		}

		// super still queues the intent, including a CANCEL, and the CANCEL branch of
		// onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startID);
	}
}
