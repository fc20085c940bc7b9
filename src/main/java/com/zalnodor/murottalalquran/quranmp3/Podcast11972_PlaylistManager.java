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

/**
 * An {@link IntentService} for loading and saving audio playlist files,
 * and for creating expanded-format versions of shortened playlist files.
 */
public class Podcast11972_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, so receivers must
	 * match each full string exactly.
	 */
	private static final String ACTION_PREFIX="com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.";
	private static final String EXTRA_PREFIX="com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD=ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE=ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL=ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND=ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Broadcast names are built from the action prefix, e.g. BROADCAST_ERROR is ACTION_PREFIX +
	 * "broadcast.ERROR".
	 */
	public static final String BROADCAST_PREFIX=ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR=BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String EXTRA_STATUS=EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME=EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key shared by persistStatus and readStatus; both must use the same pair
	 * or static readers see UNKNOWN.
	 */
	private static final String PLAYLIST_MANAGER="com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS="STATUS";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any single service instance and is read by static callers.
	 */
	private static Playlist currentPlaylist;

	public Podcast11972_PlaylistManager() {
		super("Podcast11972_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the specified
	 * playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent=new Intent(
		 Podcast11972_PlaylistManager.ACTION_LOAD,
		 null,
		 context,
		 Podcast11972_PlaylistManager.class);
		intent.putExtra(
		 Podcast11972_PlaylistManager.EXTRA_FILENAME,
		 filename);
		// Must be a long literal: getLongExtra returns its default for an int extra. Zero turns
		// off the staleness check in loadPlaylist.
		intent.putExtra(
		 Podcast11972_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
		 0L);

		return intent;
	}

	/**
	 * Loads the specified playlist file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Returns null when the file is stale, missing, unreadable, or loading was cancelled or
		// aborted.
		Playlist playlist=null;
		long diff=0;  // age of the data in the file
		long now=0;

		playlistFile=new Playlist.PlaylistLoader();
		if(playlistFile!=null) {
			try {
				// Taken before the header is read, so read time does not add to the age.
				now=System.currentTimeMillis();

				// read the file and its save time
				// to determine if it is missing/stale
				playlistFile.readFile(this,filename);

				// A cancelled read leaves status unchanged; the caller checks the cancel flags and
				// reports. An aborted read sets ERROR_LOADING.
				if(playlistFile.isCancelled()) {
					// nothing to do if were told to cancel already
				}
				else if(playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// calculate the age of the data
					diff=now-playlistFile.timestamp;

					// the file is considered stale and we won't
					// attempt to completely load it into a Playlist
					// object if both maxAgeMillis>0 and it has
					// been stored on disk past its time to live
					if(maxAgeMillis>0
					&& (diff<0 || diff>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// try to completely read the data from
						// the file
						playlist=playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// associate the newly loaded playlist with
						// the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				// FileNotFoundException is an IOException, so its catch must stay first.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Obtains the current status of the PlaylistManager in a static
	 * context.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
		// stored name is not a PlaylistStatus constant.
		PlaylistStatus status=PlaylistStatus.UNKNOWN;

		SharedPreferences sp=
		 contextWrapper.getSharedPreferences(
		 Podcast11972_PlaylistManager.PLAYLIST_MANAGER,
		 ContextWrapper.MODE_PRIVATE);
		if(sp!=null) {
			if(sp.contains(Podcast11972_PlaylistManager.PLAYLIST_MANAGER_STATUS))
				status=PlaylistStatus.valueOf(sp.getString(
				 Podcast11972_PlaylistManager.PLAYLIST_MANAGER_STATUS,
				 PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return Podcast11972_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast11972_PlaylistManager.currentPlaylist=playlist;
	}

	/**
	 * Saves the currently loaded playlist to the specified file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, or null or empty filename, skips writing and ends in ERROR_SAVING with an
		// error broadcast.
		if(playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile=new Playlist.PlaylistLoader(playlist);
			if(playlistFile!=null) {
				try {
					playlistFile.writeFile(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on bad input or on a write IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Stores the status in this service and in shared
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// Field is set first so broadcastError sends the new status name.
		this.status=status;
		persistStatus(Podcast11972_PlaylistManager.PLAYLIST_MANAGER_STATUS,status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i=new Intent();
		i.setAction(Podcast11972_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(
		 Podcast11972_PlaylistManager.EXTRA_FILENAME,
		 filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Stores the specified key/value pair in the shared preferences
	 * for this service.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences sp=
		 getSharedPreferences(
		 Podcast11972_PlaylistManager.PLAYLIST_MANAGER,
		 ContextWrapper.MODE_PRIVATE);
		if(sp!=null) {
			SharedPreferences.Editor ed=sp.edit();
			if(ed!=null) {
				ed.putString(key,value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i=new Intent();
		i.setAction(Podcast11972_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(
		 Podcast11972_PlaylistManager.EXTRA_STATUS,
		 this.status.name());
		// Null filename or ID leaves the extra out; receivers must allow for it being absent.
		if(filename!=null)
			i.putExtra(
			 Podcast11972_PlaylistManager.EXTRA_FILENAME,
			 filename);
		if(playlistId!=null)
			i.putExtra(
			 Podcast11972_PlaylistManager.EXTRA_PLAYLIST_ID,
			 playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Obtains a reference to the current playlist used for
	 * playing audio items.
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast11972_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Tests whether the PlaylistManager status is set to
	 * EXPANDING in a static context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it reflects the last value written even when the service
		// is not running.
		return readStatus(contextWrapper)==
		 PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the PlaylistManager status is set to
	 * LOADING or EXPANDING in a static context.
	 */
	static boolean isLoadingOrExpanding(
	 ContextWrapper contextWrapper) {
		PlaylistStatus s=readStatus(contextWrapper);
		return s==PlaylistStatus.LOADING ||
		 s==PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the PlaylistManager status is set to
	 * SAVING or EXPANDING in a static context.
	 */
	static boolean isSavingOrExpanding(
	 ContextWrapper contextWrapper) {
		PlaylistStatus s=readStatus(contextWrapper);
		return s==PlaylistStatus.SAVING ||
		 s==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this; onHandleIntent always runs after onCreate.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless a file is being saved, cancel any loading
		// that is still in progress
		if(status!=PlaylistStatus.SAVING && playlistFile!=null
		&& (playlistFile.isLoading() ||
		 playlistFile.isWaiting())) {
			playlistFile.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander!=null && (expander.isExpanding() || expander.isWaiting()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Implements the handling of LOAD, SAVE, EXPAND, and CANCEL.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent!=null) {
			final String action=intent.getAction();
			if(Podcast11972_PlaylistManager.ACTION_LOAD.equals(action)) {
				Playlist playlist;

				// note that loading has started
				setStatus(PlaylistStatus.LOADING);
				final String filename=
				 intent.getStringExtra(
				 Podcast11972_PlaylistManager.EXTRA_FILENAME);
				// Default max age when the extra is absent: 1000 × 60 × 60 × 24 = 86,400,000 ms,
				// one day.
				final long maxAgeMillis=
				 intent.getLongExtra(
				 Podcast11972_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				 1000L * 60L * 60L * 24L);

				// LOADING is already persisted, so an empty name moves it straight to
				// ERROR_LOADING.
				if(filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					// try to completely load the playlist
					// from the file
					playlist=loadPlaylist(filename,
					 maxAgeMillis);
				
					// if loadPlaylist was cancelled, note
					// that fact
					if(cancelled ||
					 ((playlistFile!=null && playlistFile.isCancelled()) ||
					 (expander!=null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if(playlist!=null) {
						// report the playlist ID in the broadcast
						if(playlist!=null) {
							Intent i=new Intent();
							i.setAction(
							 Podcast11972_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=playlist;
							i.putExtra(
							 Podcast11972_PlaylistManager.EXTRA_FILENAME,
							 filename);
							i.putExtra(
							 Podcast11972_PlaylistManager.EXTRA_PLAYLIST_ID,
							 playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent i=new Intent();
						i.setAction(
						 Podcast11972_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(
						 Podcast11972_PlaylistManager.EXTRA_STATUS,
						 status.name());
						i.putExtra(
						 Podcast11972_PlaylistManager.EXTRA_FILENAME,
						 filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if(Podcast11972_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist playlist=null;
				Playlist oldPlaylist=null;
				String oldPlaylistId=null;

				setStatus(PlaylistStatus.EXPANDING);

				// expand the current (shortened) playlist
				oldPlaylist=getCurrentPlaylist();
				if(oldPlaylist!=null) {
					oldPlaylistId=oldPlaylist.id;

					// All four IDs must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an unknown ID such as the default 0.
					final int filesArrayResId=
					 intent.getIntExtra(
					 EXTRA_FILES_RES_ID,
					 0);
					final int titlesArrayResId=
					 intent.getIntExtra(
					 EXTRA_TITLES_RES_ID,
					 0);
					final int descriptionsArrayResId=
					 intent.getIntExtra(
					 EXTRA_DESCRIPTIONS_RES_ID,
					 0);
					final int trackTypesArrayResId=
					 intent.getIntExtra(
					 EXTRA_TRACK_TYPES_RES_ID,
					 0);
					final String filename=
					 intent.getStringExtra(
					 EXTRA_FILENAME);
					// An empty filename forces no save; a null one does not, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding=
					 ("".equals(filename)) ? false :
					 intent.getBooleanExtra(
					 EXTRA_SAVE_AFTER_EXPANDING,
					 false);

					// Checks a cancel that arrived before expansion started.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,oldPlaylistId);
						return;
					}
					else if(oldPlaylist!=null) {
						Resources r=getResources();
						if(r!=null) {
							playlist=null;

							// instantiate a PlaylistExpander and let it
							// build a complete, long-form version of the
							// shortened playlist from the resource arrays
							this.expander=new
							 Playlist.PlaylistExpander(
							 oldPlaylist.id,
							 oldPlaylist.title);
							if(this.expander!=null) {
								String filesArray[]=
								 r.getStringArray(
								 filesArrayResId);
								String titlesArray[]=
								 r.getStringArray(
								 titlesArrayResId);
								String descriptionsArray[]=
								 r.getStringArray(
								 descriptionsArrayResId);
								String trackTypesArray[]=
								 r.getStringArray(
								 trackTypesArrayResId);
								expander.link=
								 oldPlaylist.link;
								expander.description=
								 oldPlaylist.description;
								expander.author=
								 oldPlaylist.author;
								expander.imageUrl=
								 oldPlaylist.imageUrl;
								playlist=expander.addTracks(
								 filesArray,
								 titlesArray,
								 descriptionsArray,
								 trackTypesArray).build();
							}
						}
					}
					if(expander!=null && expander.isCancelled()) {
						// note that playlist expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,oldPlaylistId);
					}
					else if(playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);

						// notify the AudioService about the expansion
						AudioService.onPlaylistExpanded(oldPlaylist);

						if(playlist!=null) {
							Intent i=new Intent();
							i.setAction(
							 Podcast11972_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when expansion succeeds.
							currentPlaylist=playlist;
							i.putExtra(
							 Podcast11972_PlaylistManager.EXTRA_PLAYLIST_ID,
							 playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist,filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,oldPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if(Podcast11972_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; invalid input still ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(),intent.getStringExtra(
				 Podcast11972_PlaylistManager.EXTRA_FILENAME));
			}
			else if(Podcast11972_PlaylistManager.ACTION_CANCEL.equals(action))
				; // cancelling is handled in onStartCommand
		}
	}

	/**
	 * Processes intents as they come in, specifically for the
	 * ACTION_CANCEL intent which is handled right away so loading
	 * a playlist can be quickly cancelled when instructed
	 * by a UI component without waiting for it to finish
	 * loading before performing the action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread.
		if(intent!=null) {
			final String action=intent.getAction();
			if(Podcast11972_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// set the cancelled flag so other operations will
				// check its state and exit early if possible
				this.cancelled=true;
				if(playlistFile!=null)
					playlistFile.state=
					 Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander!=null)
					expander.cancel();
				// super.onStartCommand below still queues the CANCEL intent; onHandleIntent
				// ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent,flags,startId);
	}
}
