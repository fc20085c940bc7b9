/*
 * Owns a single MediaPlayer and drives it from start intents, MediaPlayer callbacks and calls from
 * bound screens. play() chooses the data source for the item (asset descriptor, the downloaded
 * file from the audio_cache.dat map while caching is enabled, or the uri streamed), prepares it
 * asynchronously and starts playback in onPrepared; completion and skip move through the Playlist
 * according to its repeat mode. Every change goes out as a local broadcast, and setState also
 * copies the state into the playlist and manages foreground status. A PLAY for a playlist the
 * service does not hold is parked in the pending fields until a manager calls onPlaylistLoaded.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the Playlist it is given with one MediaPlayer. Screens start it with
 * the PLAY/PAUSE/STOP/NEXT/PREVIOUS intents, bind to it for its state, and follow it through the
 * local broadcasts below. While playing it runs in the foreground with a now-playing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.zalnodor.murottalalquran.quranmp3.audio.action.";
	private static final String BROADCAST_PREFIX = "com.zalnodor.murottalalquran.quranmp3.broadcast.";
	private static final String EXTRA_PREFIX = "com.zalnodor.murottalalquran.quranmp3.extra.";
	private static final String NOTIFICATION_CHANNEL = "audio_player";

	/** The running instance, for the PlaylistManagers' static calls. */
	private static AudioService instance;

	/**
	 * Taken from the PLAYER_TYPE extra of any start intent and kept otherwise; every STATE_CHANGED
	 * broadcast repeats it.
	 */
	public int playerType;
	/**
	 * Position of the loaded track in the playlist, -1 before the first play; play() compares it
	 * to tell a resume from a new track.
	 */
	public int currentIndex = -1;
	public PlaybackState state = PlaybackState.Stopped;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.empty();
	private MediaPlayer mediaPlayer;
	/**
	 * Set only in onPrepared and cleared by releasePlayer; position, duration and seeking touch
	 * the player only while it is true.
	 */
	private boolean prepared;
	/**
	 * True when the source is a network uri rather than an asset or a downloaded file; reset on
	 * every play.
	 */
	private boolean streaming;
	/**
	 * Milliseconds to seek to once the track is prepared; only values above 0 are applied.
	 */
	private int pendingSeekTo;
	/**
	 * Remote items play from their cached file only while this is set. Screens set it for the
	 * playlist they hand over; another playlist clears it.
	 */
	private boolean cacheEnabled;

	/** A PLAY for a playlist the service does not hold waits here until that playlist is loaded. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int pendingSeek;

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	/**
	 * Managers may call this from any thread; the post moves the check onto the main thread, where
	 * onStartCommand writes the pending fields.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the playlist that the parked PLAY asked for is taken; other loads are
				// ignored and the request stays pending.
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					// As for a PLAY naming the held playlist: its cached files are used.
					service.setActive(true);
					service.play(service.pendingTrackIndex, service.pendingSeek);
				}
			}
		});
	}

	/**
	 * The saved playlist could not be used and was rebuilt instead, so a PLAY still waiting for
	 * it is dropped: its track index belongs to the old list.
	 */
	static void onPlaylistExpanded(final Playlist original) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && original != null && original.id != null && original.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy only if it is still this instance, so the static hooks
		// see null when no service is running.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8.0 on; older versions ignore the builder's
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder holding this service, through which clients read state and
		// call the public methods.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing action does nothing but return.
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			// Read before the action is dispatched, so the type applies to every action, not only
			// PLAY.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction())) {
				int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
				int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
				String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
				// Holding playlist "p1", a PLAY for "p2" is parked, while a PLAY with no playlist
				// id always applies to the held playlist.
				if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
					// The index belongs to a playlist this service does not hold: have its manager
					// load it from the saved file, and play once onPlaylistLoaded brings it.
					PendingIntent loadIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
					// Without a load intent nothing is parked, so any earlier pending request
					// stays as it was.
					if (loadIntent != null) {
						pendingPlaylistId = playlistId;
						pendingTrackIndex = trackIndex;
						pendingSeek = seekTo;
						try {
							loadIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// A cancelled load intent will never call back, so nothing is left
							// pending.
							pendingPlaylistId = null;
						}
					}
				} else {
					if (playlistId != null) {
						// A PLAY naming the held playlist comes from that playlist's own screen
						// (e.g. after its download), so its cached files are used.
						setActive(true);
					}
					play(trackIndex, seekTo);
				}
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getNextAction())) {
				skip(1);
			} else if (action.equals(getPrevAction())) {
				skip(-1);
			}
		}
		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPrevAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		// Caching stays on only when isSamePlaylist says the new playlist is the one already held;
		// a null or different playlist turns it off until setActive(true).
		if (newPlaylist == null || !newPlaylist.isSamePlaylist(playlist)) {
			cacheEnabled = false;
		}
		playlist = newPlaylist;
	}

	public void setActive(boolean active) {
		cacheEnabled = active;
	}

	public int getPlayerType() {
		return playerType;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** A track is loaded: preparing, playing or paused. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return isActive() && streaming;
	}

	public boolean isPlayingLocalFile() {
		return isActive() && !streaming;
	}

	public String getNowPlayingText() {
		if (!isActive()) {
			return getString(R.string.no_track);
		}
		// A null or empty title falls back to the uri.
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	/** Milliseconds, or -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** Milliseconds, or 0 when no track is prepared. */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * While preparing, the value is stored and applied in onPrepared; when stopped, it is dropped.
	 */
	public void seekTo(int ms) {
		if (prepared) {
			mediaPlayer.seekTo(ms);
			broadcastPosition(ms);
		} else if (state == PlaybackState.Preparing) {
			pendingSeekTo = ms;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** The mode travels with the playlist, which the screens also write. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * A trackIndex of -1 means the playlist's current index, or 0. Asking for the track that is
	 * already loaded resumes it (seeking first when seekTo is 0 or more) instead of restarting it.
	 */
	private void play(int trackIndex, int seekTo) {
		if (playlist == null) {
			return;
		}
		if (trackIndex < 0) {
			// With current index 4 in a ten-track list, -1 plays track 4; an invalid current index
			// plays track 0.
			trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		// The same index alone is not enough: the item must also match by uri and title, so if the
		// playlist was replaced and holds a different track at that index, that track is loaded
		// fresh.
		if (trackIndex == currentIndex && mediaPlayer != null && AudioItem.areSame(item, currentItem)) {
			if (seekTo >= 0) {
				seekTo(seekTo);
			}
			// A preparing or playing track is left as it is; only a paused one is restarted.
			if (state == PlaybackState.Paused) {
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		if (prepared) {
			// The outgoing track's position is sent before the player is released and currentItem
			// changes, so it is saved under the old uri.
			broadcastPosition(getPosition());
		}
		releasePlayer();
		setCurrentTrack(trackIndex, item);
		// Set after setCurrentTrack and before prepareAsync so that onPrepared applies it to the
		// new track; 0 or -1 start from the beginning.
		pendingSeekTo = seekTo;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		// Live streams and items that are not remote never use the cache; getCachedFile returns
		// null unless caching is enabled and the file exists.
		String cachedFile = (item.isRemote() && !item.isLiveStream()) ? getCachedFile(item.uri) : null;
		try {
			streaming = false;
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder, and an empty folder means the
				// asset root.
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player no longer needs the descriptor once setDataSource has returned, so it
				// is closed straight away.
				afd.close();
			} else if (cachedFile != null) {
				mediaPlayer.setDataSource(cachedFile);
			} else {
				// A local path or a file: uri also ends up here, with streaming left false.
				streaming = item.isRemote() || item.isLiveStream();
				mediaPlayer.setDataSource(item.uri);
			}
			// Preparing is announced before prepareAsync, so seekTo calls that arrive before
			// onPrepared are stored in pendingSeekTo.
			setState(PlaybackState.Preparing);
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(item);
		}
	}

	/** The downloaded file of a remote uri, when caching is on and the file is there. */
	private String getCachedFile(String uri) {
		// The screens switch the cache service to "audio_cache.dat", which keeps its map registered
		// under that name.
		AudioCacheMap cache = cacheEnabled ? AudioCacheService.findCache("audio_cache.dat") : null;
		if (cache != null && cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			// The file must still exist; an entry whose file was deleted falls back to streaming.
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			// The position is sent on pause so that screens can keep where the track stopped.
			mediaPlayer.pause();
			broadcastPosition(getPosition());
			setState(PlaybackState.Paused);
		}
	}

	/** The position is broadcast before the player goes, so the track resumes from there. */
	private void stop() {
		if (state != PlaybackState.Stopped) {
			if (prepared) {
				broadcastPosition(getPosition());
			}
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
		}
		// stopSelf runs even when playback was already stopped, so a STOP always ends the service
		// once no client is bound.
		stopSelf();
	}

	/**
	 * Next (+1) or previous (-1) track. Past either end it wraps round with ALL_TRACKS and does
	 * nothing otherwise.
	 */
	private void skip(int step) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Counting starts from the loaded track, or from the playlist's own index before anything
		// has played. With five tracks and current 4, step +1 gives 5, which is invalid, so
		// ALL_TRACKS wraps to 0 and the other modes do nothing.
		int index = (currentIndex >= 0 ? currentIndex : playlist.getCurrentIndex()) + step;
		if (!playlist.isValidIndex(index)) {
			if (playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
				return;
			}
			index = (step > 0) ? 0 : playlist.size() - 1;
		}
		// Skipping always starts the new track from 0, not from a saved position.
		play(index, 0);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A seek to 0 is skipped because playback starts at the beginning anyway.
		if (pendingSeekTo > 0) {
			mp.seekTo(pendingSeekTo);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The finished track's resume position goes back to 0. ONE_TRACK plays it again, otherwise
	 * the next track plays; after the last one ALL_TRACKS starts at the first and OFF stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The finished track's resume position is reset first, because the current track may
		// change below.
		broadcastPosition(0);
		if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			// ONE_TRACK reuses the same player, so no state change or TRACK_CHANGED is broadcast.
			mp.seekTo(0);
			mp.start();
			return;
		}
		releasePlayer();
		int next = currentIndex + 1;
		// In a five-track list, finishing track 4 gives next 5; ALL_TRACKS turns it into 0, while
		// OFF leaves it invalid so the service stops.
		if (playlist != null && !playlist.isValidIndex(next) && playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
			next = 0;
		}
		if (playlist != null && playlist.isValidIndex(next)) {
			// The player was released above, so play() sees no player and always loads the track,
			// even in a one-track list where next equals currentIndex.
			play(next, 0);
		} else {
			// stop() still sees the old state, so it broadcasts Stopped and ends the service;
			// prepared is already false, so no position is sent.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(currentItem);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
	}

	private void setCurrentTrack(int trackIndex, AudioItem item) {
		// TRACK_CHANGED goes out only for a new index, but the now-playing text is sent every time
		// because the item may differ at the same index.
		boolean changed = trackIndex != currentIndex;
		playlist.setCurrentIndex(trackIndex);
		currentIndex = trackIndex;
		currentItem = item;
		if (changed) {
			Intent intent = broadcast("TRACK_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
			broadcastManager.sendBroadcast(intent);
		}
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
	}

	/**
	 * Mirrors the state onto the playlist, broadcasts it and keeps the notification in step:
	 * foreground while playing, left in place while paused, removed when stopped.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The shared Playlist object carries the state as well, so screens holding it see the
			// state without a broadcast.
			playlist.state = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
		broadcastManager.sendBroadcast(intent);

		if (newState == PlaybackState.Playing) {
			// startForeground posts or updates the notification and keeps the service running
			// while playing; Preparing leaves the notification as it is.
			startForeground(R.id.audio_playback_notification, buildNotification());
		} else if (newState == PlaybackState.Paused) {
			// Paused drops foreground status but posts the notification again, so it stays visible
			// and, no longer ongoing, can be swiped away.
			stopForeground(false);
			notificationManager.notify(R.id.audio_playback_notification, buildNotification());
		} else if (newState == PlaybackState.Stopped) {
			stopForeground(true);
			notificationManager.cancel(R.id.audio_playback_notification);
		}
	}

	private Notification buildNotification() {
		// The icon, title and ongoing flag follow the state at build time, which is why setState
		// builds only after assigning state.
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist != null ? playlist.title : null)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOngoing(state == PlaybackState.Playing)
				.setShowWhen(false)
				.build();
	}

	private void broadcastPosition(int position) {
		Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		// The position is tied to the current item's uri, so callers must broadcast before
		// currentItem changes.
		intent.putExtra(EXTRA_PREFIX + "FILE", currentItem.uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(AudioItem item) {
		Intent intent = broadcast("ERROR");
		// The message names the item that failed, which in onError is the current one.
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_unable_to_play, item.title));
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
