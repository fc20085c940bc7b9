/*
 * Shows one podcast playlist as a scrolling list and drives playback, downloads, sharing and
 * ringtone setting for its tracks through background services. The playlist is either built at
 * once from resource arrays or, when expandable, comes from a playlist manager service whose
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast swaps it into the playlist field and into the
 * list adapter through refreshAdapter. onStart binds an audio service and an audio cache service
 * and registers four local broadcast receivers; onStop saves, cancels the cache sync, unbinds and
 * unregisters in turn. The playlist, audioService and audioCacheService fields are shared by the
 * receivers, the service connections, the menus and CacheSyncTask, which reconciles each track's
 * cache status off the main thread. Long-press menu entries carry the action as group id and the
 * track index as item id, which onContextItemSelected decodes.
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
 * refreshAdapter passes this activity into the list adapter, so episode clicks arrive at
 * onEpisodeClick and long-presses at onCreateItemContextMenu. As the click listener of the player
 * buttons, it handles them in onClick by switching on the view id.
 */
public class Podcast12069 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Whether download menu items are offered on long-click. */
    private static boolean downloadMenuEnabled = true;

    /** Brings the cache status of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Walks each track of the playlist, repairs its record in the cache service, and returns
         * true if any record changed so onPostExecute knows to redraw. With an audio service
         * bound, it also corrects PLAYING, STREAMING and PAUSED statuses against the service's
         * current item; with none, only the file checks run. isCancelled is tested once per track,
         * so the cancel(true) issued in onStop ends the walk between tracks. When the playlist or
         * the cache service is null, the result is false.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist playlist = Podcast12069.this.playlist;
            AudioCacheService audioCacheService = Podcast12069.this.audioCacheService;
            boolean anyChange = false;

            if (playlist != null && audioCacheService != null)
            {
                // Read once per run. If storage is not available, every autoSave or DOWNLOADED
                // record below is treated as having no file: autoSave records lose the flag and
                // DOWNLOADED records fall back to NONE.
                boolean sdCardMounted = StorageUtils.isStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isDownloadQueueEnabled();
                if (audioService != null)
                {
                    boolean samePlaylist = Podcast12069.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing a different playlist, the current item is
                    // AudioItem.empty(). The current-item block further down also requires
                    // samePlaylist, so no track of this playlist is then treated as current.
                    AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = Podcast12069.this.playlist.size();
                    anyChange = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = Podcast12069.this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean audioFileExists;
                            CacheItem cacheItem;
                            CacheItem.CacheStatus status;

                            if (audioCacheService.hasItem(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                // Check for orphaned downloads.
                                if (cacheItem.autoSave)
                                {
                                    // An autoSave record whose file is missing has the flag
                                    // cleared. A record whose file is present is left alone, and
                                    // anyChange stays as it was.
                                    audioFileExists = (sdCardMounted && fileExists(audioCacheService, cacheItem.fileName));
                                    if (!audioFileExists)
                                    {
                                        audioCacheService.setAutoSave(uri, false);
                                        anyChange = true;
                                    }
                                }
                                // Check for bad status of downloaded files.
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // Reached only for DOWNLOADED records without autoSave. If the
                                    // file exists, autoSave is switched on, so the next sync takes
                                    // the branch above; if not, the status drops to NONE.
                                    // anyChange is set in both cases, so the list redraws.
                                    audioFileExists = (sdCardMounted && fileExists(audioCacheService, cacheItem.fileName));
                                    if (audioFileExists)
                                    {
                                        audioCacheService.setAutoSave(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    anyChange = true;
                                }

                                // status is read from the cacheItem fetched above. A QUEUED record
                                // starts downloading here only when the download queue is enabled
                                // and the track is remote and not a live stream. With the queue
                                // disabled, a QUEUED record falls to the check below, which it
                                // does not match.
                                status = cacheItem.status;
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                // Check for a playing status on audio that is not playing.
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrentItem))
                                {
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not the service's current one in this playlist is set to
                                    // STOPPED. Within this playlist, only the service's current
                                    // track keeps an active status.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    anyChange = true;
                                }
                            }

                            // Make sure the current item's status is not stale.
                            if (samePlaylist && isCurrentItem)
                            {
                                // Runs for the service's current track whether or not the cache
                                // had a record for it, and overwrites the status from the live
                                // player: playing while streaming gives STREAMING, playing
                                // otherwise gives PLAYING, and paused gives PAUSED. Because
                                // anyChange is set each time, every sync that runs while this
                                // playlist plays or is paused ends with a redraw. A stopped player
                                // leaves the status unchanged.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    anyChange = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
                else  // No audio service.
                {
                    // Without an audio service there is no current item to compare against. This
                    // loop repeats only the two file checks of the branch above and leaves
                    // PLAYING, STREAMING and QUEUED records alone.
                    int trackCount = Podcast12069.this.playlist.size();
                    anyChange = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = Podcast12069.this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean audioFileExists;
                            CacheItem cacheItem;

                            if (audioCacheService.hasItem(uri))
                            {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                // Check for orphaned downloads.
                                if (cacheItem.autoSave)
                                {
                                    audioFileExists = (sdCardMounted && fileExists(audioCacheService, cacheItem.fileName));
                                    if (!audioFileExists)
                                    {
                                        audioCacheService.setAutoSave(uri, false);
                                        anyChange = true;
                                    }
                                }
                                // Check for bad status of downloaded files.
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    audioFileExists = (sdCardMounted && fileExists(audioCacheService, cacheItem.fileName));
                                    if (audioFileExists)
                                    {
                                        audioCacheService.setAutoSave(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (Podcast12069.this.playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return anyChange;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean anyChange)
        {
            // Runs on the main thread after the walk. The adapter is redrawn only when the task
            // was not cancelled, something changed and the list view still exists.
            if (!isCancelled() && anyChange && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Receiver to handle events from audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action string of cache-service broadcasts, which onStart registers
         * through the local broadcast manager. STATUS_CHANGE redraws the list. DELETED shows a
         * toast only when the deleted URI is a track of this playlist, since indexOfUri returns -1
         * otherwise. LOADED resyncs and redraws. ERROR shows the message when it is non-empty.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // Tell the user if the deleted file is in the current playlist.
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast12069.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (fileName != null)
                {
                    // Only the two cache files this activity selects in cacheServiceConnection and
                    // onStart trigger a resync; LOADED broadcasts for any other file name are
                    // ignored here.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast12069_cache.dat"))
                    {
                        // Resync the cache with the loaded cache file.
                        startCacheSync();
                        // Refresh the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast12069.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Receiver to handle events from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both swap the manager's loaded playlist into this
         * activity. Only the loaded case saves it again, and only the expanded case hides the
         * refresh progress. PLAYLIST_NOT_LOADED starts an expansion, whose result comes back here
         * either as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, which also hides the
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See what we are playing.
                boolean playingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember the repeat/shuffle modes that are in effect.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Swap playlist copy into this activity.
                Playlist newPlaylist = Podcast12069_PlaylistManager.getLoadedPlaylist();
                // playingThisPlaylist and the modes above were taken before this swap, while
                // playlist still pointed at the old object. playingThisPlaylist is false when no
                // audio service is bound. It is true when the service holds no playlist or one
                // that isSamePlaylist matches.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // transferPlaylistToService may hand the new playlist to the service and carry
                    // the service's current track over into it. It returns without doing so when
                    // the service holds a different playlist. The setPlaylist below repeats the
                    // handover when the service was on this playlist before the swap.
                    transferPlaylistToService(playlist);

                    refreshAdapter();

                    // Save playlist in case we updated it.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType_Remote;
                    }

                    isLoadNotificationEnabled();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // File not found or not loaded.  Expand playlist.
                expandPlaylist();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See what we are playing.
                boolean playingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember the repeat/shuffle modes that are in effect.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Swap playlist copy into this activity.
                Playlist newPlaylist = Podcast12069_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaylistToService(playlist);

                    refreshAdapter();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType_Remote;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // Called outside the null check, so the refresh progress stops even when the
                // manager has no loaded playlist to give.
                hideRefreshProgress();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                PlaylistStatus responseStatus = null;
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant. Only ERROR_EXPANDING acts here: it stops the refresh progress that
                    // expandPlaylist started.
                    responseStatus = PlaylistStatus.valueOf(statusName);
                    switch (responseStatus)
                    {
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
     * Receiver to handle events from the ringtone, notification sound, and alarm sound service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Player type used by this activity.
    private final static int PlayerType_Remote = 2;

    /**
     * Initial value of showShareAction. When true, onCreateOptionsMenu pins the share item to the
     * app bar with an icon; otherwise it removes the item.
     */
    private final static boolean ShowShareActionDefault = true;

    /**
     * Value of displayRotation until onCreate reads the rotation of the default display.
     */
    private final static int RotationUnset = -1;

    /** Invalid cache position. */
    final static int InvalidPosition = -536870913;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, which is the main thread. showTrackInfo and onPrepareDialog use it to
     * run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means the theme color has not been read yet. onCreate fills it once from ActivityUtils,
     * and the share fallbacks pass it to ActivityUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * Last text passed to setTrackTitle, including error messages from the audio service.
     * onSaveInstanceState stores it, and onCreate shows it again after recreation.
     */
    private String statusText;

    /** Whether the playlist can be expanded by the playlist manager. */
    private boolean playlistExpandable;

    /** List of tracks to be played. */
    private Playlist playlist;

    /** Cache provider of the adapter. */
    private PlaylistSource cacheProvider;

    /** Service linkage. */
    private AudioService audioService;

    /** Playlist view. */
    protected RecyclerView recyclerView;

    /** List layout manager. */
    protected LinearLayoutManager layoutManager;

    /**
     * These are keys for the saved instance bundle, with four exceptions. onCreate reads
     * EXTRA_AUTOPLAYTRACK and EXTRA_FROMNOTIFICATION from the launching intent. saveListState
     * writes EXTRA_LISTINDEX and EXTRA_PLAYERSTATE to this activity's preferences.
     */
    private final static String EXTRA_AUTOPLAYTRACK = "AutoPlayTrack";
    private final static String EXTRA_FROMNOTIFICATION = "fromNotification";
    private final static String EXTRA_GETTINGTRACKINFO = "GettingTrackInfo";
    private final static String EXTRA_LASTBADHTML = "LastBad7Html";
    private final static String EXTRA_LISTINDEX = "listIndex";
    private final static String EXTRA_NEEDREFRESHACTION = "NeedRefreshAction";
    private final static String EXTRA_PLAYERSTATE = "playerState";
    private final static String EXTRA_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
    private final static String EXTRA_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private final static String EXTRA_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
    private final static String EXTRA_STATUSTEXT = "StatusText";
    private final static String EXTRA_TRACKINFOALBUM = "TrackInfoAlbum";
    private final static String EXTRA_TRACKINFOARTIST = "TrackInfoArtist";
    private final static String EXTRA_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private final static String EXTRA_TRACKINFOSCROLLY = "TrackInfoScrollY";
    private final static String EXTRA_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private final static String EXTRA_TRACKINFOTITLE = "TrackInfoTitle";
    private final static String EXTRA_TRACKINFOYEAR = "TrackInfoYear";
    /**
     * Text of the track info dialog. setTrackInfo fills these fields, and onPrepareDialog shows
     * each non-empty one and hides the rest. They travel through the saved instance bundle, so a
     * recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the string "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * On connect, takes the service from the binder's reference and reconciles the playlists. A
     * non-empty service playlist that isSamePlaylist matches replaces this activity's copy, so
     * both sides share one object and its current index. An empty or missing service playlist is
     * replaced by this activity's playlist. A different non-empty playlist is left untouched. Then
     * the cache sync starts and any autoplay request is served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isLoggingEnabled();

            if (playlist != null && audioService != null)
            {
                // Switch over from the local playlist to the service's
                // one if they are the same.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = PlayerType_Remote;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        // Update the adapter with the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Tell the service that it can now use the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PlayerType_Remote;
                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();
                startCacheSync();

                // Handle auto play.
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack comes from the launching intent. Resetting it to -1 after one
                    // play stops a later reconnect, such as after onStop and onStart, from
                    // starting the track again. If the playlist is still null when the service
                    // connects, this block is skipped and refreshAdapter serves the request later.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * The fetch behind the track info dialog. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once the result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved in the instance bundle, and a non-null value
     * after a restore makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * differsFromLastBad compares URIs with this value: a live stream whose URI equals it gets
     * empty info at once instead of a fetch. Being volatile, a write made on any thread is visible
     * to the others.
     */
    volatile String lastBadHtml;

    /** Blinks the current time text. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each run sets currentTimeView visible or invisible from titleVisible and then inverts
        // the flag, so successive runs alternate. It does nothing until setCurrentTimeText has
        // looked the view up.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Cleared in onCreate. When it is set, onServiceConnected and refreshAdapter play track 0 and
     * clear it.
     */
    private boolean autoPlayPending;

    private View trackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationRetained;

    private AudioCacheService audioCacheService;

    /**
     * On connect, switches the cache service to "audio_cache.dat" and preloads this playlist's own
     * cache file. It marks the audio service active if that service plays this playlist, gives the
     * adapter the cache source and starts a sync. On disconnect, the adapter loses its cache
     * source so that rows stop reading from a service that is gone.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12069_cache.dat");
            isCacheEnabled();

            // Connect the cache to the current playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // Refresh adapter to pick up cache service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            cacheProvider = null;
            isCacheEnabled();
            // Remove the adapter's cache service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };
    /**
     * cacheBindRequested stops onStart from binding twice while a bind is still in flight. onStop
     * clears both flags after unbinding, so the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means no request is pending. The request value 1, 2 or 3 picks ringtone, notification
     * sound or alarm sound. The track index is held across the permission dialog, the settings
     * screen and the system prompt. The permission callbacks and dialog handlers reset both to -1
     * when they finish or are refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private SeekBar progressBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    /** Last known cached position. */
    private int cachedPosition = InvalidPosition;

    /** Last known cached duration. */
    private int cachedDuration = InvalidPosition;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /** Reusable toast. */
    private Toast toast = null;

    /** Service binding. */
    private boolean serviceBound = false;

    /** Service bind requested. */
    private boolean serviceBindRequested = false;

    boolean showingTrackInfo;

    /**
     * Gate the context-menu groups 1, 2 and 3 in onContextItemSelected; all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /** Whether sharing is allowed. */
    private boolean shareEnabled = true;

    /**
     * Last toolbar color from onToolbarSwatchReady, which ignores -1.
     */
    private int toolbarColor;

    /** Whether the share action is shown in the app bar. */
    private boolean showShareAction = ShowShareActionDefault;

    /** Current blinking visibility status. */
    private boolean titleVisible = false;

    /**
     * Set in onCreate from the default display; stays RotationUnset when no display is returned.
     */
    private int displayRotation = RotationUnset;

    /** Track to play.  -1 if should not autoplay a track. */
    private int autoPlayTrack = -1;

    /**
     * Runnable that updates the current track progress bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Each run reads the service's position and moves the seek bar and the time label to it,
        // showing "0:00" when the position is -1. It posts itself again after 1000 ms only while
        // the service is playing, so the updates stop by themselves once playback stops. With no
        // progress bar, as after onStop sets it to null, it neither updates nor reposts.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    // Query the back end for the current track progress.
                    int trackProgress = audioService.getPosition();
                    if (trackProgress != -1)
                    {
                        progressBar.setProgress(trackProgress);
                        setCurrentTimeText(formatTime(trackProgress));
                    }
                    else
                    {
                        progressBar.setProgress(trackProgress);
                        setCurrentTimeText("0:00");
                    }

                    // Queue another progress update after a delay if still playing.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };
    /**
     * refreshNeeded keeps the refresh menu item and is set for expandable playlists.
     * progressPending records a refresh progress request made before the menu existed, and
     * onCreateOptionsMenu replays it. refreshMenuItem holds the menu's refresh item, or null when
     * there is none.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Wraps buildPlayIntent in a pending intent for the audio service, with flags 0. The caller
     * supplies the request code; download-and-play uses RequestCodes.next() so that each download
     * gets its own pending intent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY intent for the audio service. It carries the track index, the remote player
     * type and the manager prefix. It adds the playlist id when a playlist is given and the title
     * when it is non-empty. It also carries a pending intent that asks the playlist manager to
     * load "Podcast12069_playlist.json".
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PlayerType_Remote);

        if (playlist != null)
        {
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        // Tells the service which playlist manager handles this playlist.
        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast12069_PlaylistManager.getPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
        {
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle);
        }

        // Load intent the service can use to bring the playlist back into memory.
        Intent loadIntent = Podcast12069_PlaylistManager.createLoadIntent(context, "Podcast12069_playlist.json");
        // A fresh request code for each call keeps these pending intents apart. The system treats
        // pending intents that differ only in their extras as the same one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    /** A dialog showing track info. */
    private final static int Dialog_TrackInfo = 2;

    /** Getting track info dialog. */
    private final static int Dialog_GettingTrackInfo = 3;

    /**
     * Joins title, album, artist and a short formatted date into one label, appends the URI, and
     * wraps the result in R.string.listening_to. With title T and album A only, the text is "T (A)
     * " followed by the URI. With title T and only a date, it is "T (date) " and the URI. With
     * title, artist and date but no album, it is "T (artist, date) " and the URI. Without a title
     * the URI is used alone, and with neither the wrapped text is empty.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String title = null;
        String titleDateAlbumArtist = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                title = item.title;
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.date != null && item.date.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    titleDateAlbumArtist = title + " (";

                    if (hasAlbum)
                    {
                        titleDateAlbumArtist += item.album;

                        if (hasArtist)
                        {
                            titleDateAlbumArtist += ", " + item.artist;
                        }

                        if (hasYear)
                        {
                            Date parsedDateTemp = DateParser.parse(item.date);
                            titleDateAlbumArtist += ", " + DateUtils.formatDateTime(this, parsedDateTemp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            titleDateAlbumArtist += item.artist;

                            if (hasYear)
                            {
                                Date parsedDateTemp = DateParser.parse(item.date);
                                titleDateAlbumArtist += ", " + DateUtils.formatDateTime(this, parsedDateTemp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                Date parsedDateTemp = DateParser.parse(item.date);
                                titleDateAlbumArtist += DateUtils.formatDateTime(this, parsedDateTemp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    titleDateAlbumArtist += ")";
                }
                else
                {
                    titleDateAlbumArtist = title;
                }

                if (titleDateAlbumArtist.length() > 0)
                {
                    titleDateAlbumArtist += " ";
                }

                titleDateAlbumArtist += item.uri;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    // No title, show the file name.
                    titleDateAlbumArtist = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleDateAlbumArtist);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when an activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list, restores dialog and refresh state after recreation, and reads the
        // autoplay track only on a fresh start. It then picks the playlist source. If the playlist
        // manager is busy, its broadcast will deliver the playlist. An expandable playlist is
        // requested from the manager's saved file. Any other playlist is built here from resource
        // arrays and shown at once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12069_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Create a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as not read yet.
        if (themeColor == -1)
        {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a fetch was under way;
        // further down it forces a fresh load of the playlist.
        if (savedInstanceState != null)
        {
            // Restore variables.
            trackInfoPending = savedInstanceState.getBoolean(EXTRA_SHOWINGTRACKINFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(EXTRA_LASTBADHTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTINGTRACKINFO);
            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACKINFOTITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACKINFOALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACKINFOARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACKINFOYEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACKINFOSHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACKINFODESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACKINFOSCROLLY, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUSTEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(EXTRA_STARTPROGRESSWHENACTIONREADY);
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEEDREFRESHACTION);

            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLISTISEXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        /**
         * Handle intent extras.
         */
        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity, for example on rotation, does
        // not autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAYTRACK, -1);

            intent.getBooleanExtra(EXTRA_FROMNOTIFICATION, false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, no playlist is built here. The pending
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it, and an ongoing expansion
        // shows the refresh progress.
        if (!Podcast12069_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Podcast12069_track_types, R.array.Podcast12069_track_files));
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. It is the age passed to the manager as
                // MAX_AGE_MILLISECS, and onRestart uses the same value.
                long staleness = 86400000L;

                // Force an update unless track info is being shown or fetched.
                if (showingTrackInfo || trackInfoPending)
                {
                    staleness = 0L;
                }

                loadPlaylistIfStale(staleness);
            }
            else
            {
                // Build the playlist from the resources on this thread.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same playlist id, detail activity and modes, so a
                // playlist built here and one expanded by the manager carry matching settings.
                playlistExpander.playlistId = "Podcast12069/podcast_playlist_3";
                Playlist.PlaylistExpander playlistBuilder = playlistExpander.fromResources(this, R.array.Podcast12069_track_files, R.array.Podcast12069_track_titles, R.array.Podcast12069_track_descriptions, R.array.Podcast12069_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12069_Episode";
                playlist = playlistBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, the expandable flag is read from
                // resources. After recreation it keeps the value restored above.
                refreshNeeded = (playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12069_track_types, R.array.Podcast12069_track_files));
            }

            if (Podcast12069_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad in layout version of activity.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }
    }

    int trackInfoScrollY;

    /** Returns the default repeat mode. */
    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        // Used when a loaded or expanded playlist is swapped in, so that playlist's repeat mode
        // starts OFF.
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Returns the current shuffle mode in effect. */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    // Use default.
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Called when system temporarily suspends the activity.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save to persistent storage.
        saveListState();

        // Cleared on each pause. It is set again only when the system asks to retain state for a
        // configuration change, which happens later in the teardown.
        configurationRetained = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Going to the current track is possible only if this playlist is playing
        // and the current track is known.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean showItem = false;
            if (playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrack != -1)
                {
                    showItem = true;
                }
            }

            item.setVisible(showItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ones setRingtoneWithPermission passes to requestPermissions,
        // and each maps to a RingtoneManager type. A grant sets the sound for
        // pendingPermissionTrack; a refusal or an empty result does nothing. Any other code goes
        // to the base class.
        switch (requestCode)
        {
            case 1:
                // If request is granted, set the ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is granted, set the notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is granted, set the alarm sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including codes handled by the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBindRequested blocks a second bindService between this call and
        // onServiceConnected. onStop clears it after unbinding.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PlayerType_Remote);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while it is bound.
            final Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound; still set the cache files.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12069_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all four, so each onStart after an onStop registers each receiver once.
        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Object that will respond to intent broadcasts.
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Object that will respond to intent broadcasts.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Object that will respond to intent broadcasts.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Object that will respond to intent broadcasts.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is saving it.
        if (playlistExpandable && !Podcast12069_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Shut down cache sync task, as it is not safe to run after we release the service.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Remove the adapter's cache service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }

        // Runs before the unbind below nulls audioCacheService, so the save request still has the
        // service reference.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receivers.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Release cached views.
        trackTitleView = null;
        progressBar = null;

        // Stops a refresh progress that is still showing.
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12069_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public final void onEpisodeClick(int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast12069_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The episode screen gets the playlist through the manager's static loaded-playlist slot,
        // not through the intent, which carries only TRACK_INDEX. The launch goes through
        // AdLoader.showThen with a callback that holds the intent.
        Podcast12069_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Group ids encode the action and the item id is the track index, both decoded by
        // onContextItemSelected. The groups are: 11 download and play, 12 download, 13 cancel
        // download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Remote
        // tracks that are not cached get download and stream entries driven by the cache status.
        // Local or cached tracks get play entries driven by the playlist state. Without a cache
        // service, only the header and the share entry are added.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                // Starts true and is cleared below unless the service is playing this playlist and
                // trackIndex is its current index. A true value therefore implies audioService is
                // non-null, which the isPlaying and isPaused calls rely on.
                boolean isCurrentTrack = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri))
                {
                    if (downloadMenuEnabled)
                    {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        boolean canDownload;
                        // A download is offered unless the track is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. A STREAMING track, for example, gets only the
                        // plain download entry, not download and play.
                        if (audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING)
                        {
                            canDownload = true;
                        }
                        else
                        {
                            canDownload = false;
                        }
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                    {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = item.uri;
                    CacheItem.CacheStatus status;
                    boolean canStream;
                    // Streaming is offered unless the track is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING; a QUEUED track, for example, still gets the stream entry.
                    if (audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING)
                    {
                        canStream = true;
                    }
                    else
                    {
                        canStream = false;
                    }
                    if (canStream)
                    {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex))
                    {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track to be playing or paused, and rewind then
                    // appears when the player is past position 0. Otherwise, rewind appears when
                    // the cache service holds a cache index above 0 for the track, which is the
                    // value playTrack sends as SEEK_TO.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getCacheIndex(item.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex))
                    {
                        isCurrentTrack = false;
                    }
                    // This branch reads playlist.state instead of asking the service. Play is
                    // offered unless this is the current track and the state is Playing. Pause is
                    // offered for Playing or Preparing, and stop for any state but Stopped. Delete
                    // appears only for files the cache holds.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getCacheIndex(item.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isFileCached(item.uri))
                    {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is offered for every valid track while shareEnabled is true.
            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen. If writing settings is now allowed and a request is pending, the
        // flow continues to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Player controls action handler. */
    @Override
    public void onClick(View view)
    {
        // Play hands this playlist to the service and starts the current index. Pause and stop
        // forward to the service. Previous and next go to the service only when it plays this
        // playlist; otherwise they just move this playlist's current index and redraw. The repeat
        // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType_Remote;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int selectedIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", selectedIndex);
                        serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", PlayerType_Remote);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                }
                break;

                case R.id.indicator_repeat:
                {
                    // With no playlist the cycle starts from OFF, so the first tap selects
                    // ONE_TRACK.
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
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles a selection in the context menu of a track.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // itemId is the track index and groupId the action, both set in onCreateItemContextMenu.
        // Handled groups return true; unknown groups and an item id of -1 go to the base class.
        final int itemId = item.getItemId();
        if (itemId != -1)
        {
            final int groupId = item.getGroupId();

            switch (groupId)
            {
                case 11:
                    // Download and play.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // A new request code for each download means two downloads started at
                            // once do not share one pending intent and its track index.
                            int requestCode = RequestCodes.next();
                            // Pending intent that starts playback once the download is done.
                            PendingIntent startAudioPlayIntent = Podcast12069.buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                            if (startAudioPlayIntent != null)
                            {
                                // Without a bound cache service, the same download is requested by
                                // starting the service with a DOWNLOAD intent. The intent carries
                                // the URI, the autoplay flag and the pending play intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, startAudioPlayIntent);
                                }
                                else
                                {
                                    // Start the service.
                                    final Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", startAudioPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                            else
                            {
                                // Start the service.
                                final Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Stream or play.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause.
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen track is its current one; otherwise the selection does
                        // nothing.
                        boolean samePlaylistBeingPlayed = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (samePlaylistBeingPlayed)
                        {
                            audioService.playerType = PlayerType_Remote;
                            audioService.setActive(true);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylistBeingPlayed = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (samePlaylistBeingPlayed)
                        {
                            audioService.playerType = PlayerType_Remote;
                            audioService.setActive(true);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    // Rewind to the start.
                    if (audioService != null && playlist != null)
                    {
                        // For the service's current track, the player seeks to 0 and the cache
                        // record is reset with setCacheSize(uri, 0). For any other track, only the
                        // cache record is reset. Either way the list is redrawn to show the new
                        // progress. Without a cache service, a track that is not current is left
                        // unchanged.
                        boolean positionChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = PlayerType_Remote;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                            }
                            positionChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                            positionChanged = true;
                        }

                        // Update list to show the change in progress.
                        if (positionChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded file.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                // Start the service.
                                final Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 4:
                    // Share.
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String shareTrackTitle = buildTrackLabel(audioItem);
                                String shareBarBody = shareTrackTitle;
                                if (shareBarBody.length() == 0)
                                {
                                    shareBarBody = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBarBody);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 1:
                    // Groups 1 to 3 run only when allowed. If settings can be written, the flow
                    // goes straight to the storage permission step. If not, the user is first sent
                    // to grant write-settings access, and onActivityResult resumes from there.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 6:
                    // Show track info.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // The item must be stored before showDialog: onPrepareDialog reads
                            // pendingTrackInfoItem to start the fetch, and closes the dialog if it
                            // is null.
                            pendingTrackInfoItem = audioItem;
                            showDialog(Dialog_GettingTrackInfo);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // Set up pending parameters.
        pendingPermissionRequest = requestCode;
        // Both values are stored first, because the permission dialog and the system prompt report
        // back later through callbacks that read them.
        pendingPermissionTrack = trackIndex;
        boolean denied = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        if (denied)
        {
            boolean shouldShowUserRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowUserRationale)
            {
                // Explain why the permission is needed before asking for it.
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so onRequestPermissionsResult can
                                // map it back to a sound type.
                                ActivityCompat.requestPermissions(Podcast12069.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                // With no rationale to show, the system prompt appears at once, and its answer
                // reaches onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already granted.
            switch (requestCode)
            {
                // With the permission held, the sound is set now and the pending values are
                // cleared.
                case 1: setRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            // Reset request info.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored so that onActivityResult can resume the request after the settings screen closes.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // access; the result comes back with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        // Asks the manager to load "Podcast12069_playlist.json" with maxAgeMillis as the maximum
        // age. The answer arrives at PlaylistManagerReceiver: PLAYLIST_LOADED swaps the playlist
        // in, and PLAYLIST_NOT_LOADED starts expandPlaylist.
        Intent playlistIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.LOAD", null, this, Podcast12069_PlaylistManager.class);
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12069_playlist.json");
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /** Shows the track info dialog for the given item. */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The fetch is finished, so its references are cleared right away. The dialog changes are
        // posted to the handler so they run on the main thread, whichever thread the listener
        // calls from.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(Dialog_GettingTrackInfo);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // Compares by reference with the empty info object, so only a distinct info object adds
        // the stream lines.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With a non-empty song title, the dialog title becomes the track title, a blank line
            // and the song title, joined by the system line separator. The stream block lists
            // online status, current and unique listeners, peak, maximum and bitrate, one per
            // line.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared here, so onPrepareDialog hides those rows for every
        // item shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false, so a
     * live stream without a URI gets empty info without a fetch.
     */
    private boolean differsFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean fileExists(AudioCacheService audioCacheService, String fileName)
    {
        // False for a missing service or a null or empty name; otherwise the name is resolved
        // through getFilePath and checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    private static boolean isLoadNotificationEnabled()
    {
        return false;
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    private static String formatTime(int millis)
    {
        // Formats a position in milliseconds for the time label through
        // TimeFormatter.formatDuration.
        return TimeFormatter.formatDuration(millis);
    }

    /** Hands the loaded playlist to the audio service, keeping the service's current track. */
    private void transferPlaylistToService(Playlist newPlaylist)
    {
        // Both callers have just set the playlist field to newPlaylist, so isEqualTo compares the
        // service's playlist with the new one. If the service's playlist differs, the handover
        // happens only when isSamePlaylist matches, and the service's current track is then
        // located in the new copy. With no previous service playlist, the new one is handed over
        // as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceOldPlaylist = audioService.getPlaylist();
            if (serviceOldPlaylist != null)
            {
                Playlist.getDefaults();
                if (!serviceOldPlaylist.isEqualTo(playlist))
                {
                    if (!serviceOldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The old index is kept while its item is still the service's current item.
                    // Otherwise the current item is searched in the new playlist, first as an item
                    // and then by URI. For example, if old index 4 no longer matches and the item
                    // is found at 6 by URI, the new playlist's current index becomes 6. If nothing
                    // matches, -1 fails isValidIndex and the new playlist keeps its own index.
                    int oldTrackIndex = serviceOldPlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 || !AudioItem.areSame(serviceOldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            oldTrackIndex = newPlaylist.indexOf(item);
                            if (oldTrackIndex == -1)
                            {
                                oldTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // Reached only when the handover goes ahead; the new copy takes the service's
                // playback state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PlayerType_Remote;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The mode is written by enum name under REPEAT_MODE. commit makes the write synchronous,
        // so it is stored before the method goes on.
        SharedPreferences genericPreferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (genericPreferences != null)
        {
            SharedPreferences.Editor editor = genericPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user the new repeat mode.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // One toast object is created once and reused, so quick repeated taps change its
                // text instead of queueing several toasts. Menu callers pass null and get no
                // toast.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // text. The view is looked up once and cached until onStop or playTrack clear the
        // reference.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        // Looked up once and then reused; the blink timer reads the same field.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /** Returns whether the audio service is playing this activity's playlist. */
    private boolean isPlayingThisPlaylist()
    {
        // False when no service is bound or no playlist exists.
        boolean isPlaying = false;
        if (audioService != null && playlist != null)
        {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings check, so true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a telephony manager is treated as having telephony. PHONE_TYPE_NONE
        // gives false, and setRingtoneType then refuses only the ringtone type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName()
    {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException with the value in its message.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    private void setRingtoneType(int trackIndex, int ringtoneType)
    {
        final int selectedIndex = trackIndex;

        // Checks run in order, and each failing check shows a toast: external storage mounted,
        // playlist present, a valid index with an item, not a live stream, and telephony when the
        // type is a ringtone. Only after all of them pass is SetRingtoneService started with the
        // item, the playlist folder and the type.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex))
                {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null)
                {
                    // Live streams cannot be set.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Start the service to set the ringtone in the background.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(serviceIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex)
    {
        final int selectedIndex = trackIndex;
        AudioItem item = null;

        if (playlist != null)
        {
            // The current index is set first, even when no service is bound, so the selection is
            // kept. The item is then read from the adapter; without an adapter or a service,
            // nothing is played.
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(selectedIndex);
        }

        if  (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PlayerType_Remote;
            audioService.setActive(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", selectedIndex);
            // A stored cache index of 0 or more is passed as SEEK_TO. A negative index, or no
            // cache service, sends the intent without it.
            if (audioCacheService != null)
            {
                int cachePosition = audioCacheService.getCacheIndex(item.uri);
                if (cachePosition >= 0)
                {
                    serviceIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", cachePosition);
                }
            }

            startService(serviceIntent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // Bind the service to us if we need it.
            if (!serviceBound)
            {
                // If the service is not bound yet, the play intent itself is used to bind it, so
                // onServiceConnected runs once the service is up.
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void expandPlaylist()
    {
        // Seeds the manager's loaded-playlist slot with a playlist built from an expander that
        // carries this screen's id, modes and detail activity. It then asks the manager to expand
        // from the four resource arrays and save the result to "Podcast12069_playlist.json". The
        // answer comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop
        // the refresh progress started here.
        Intent playlistIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12069_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Podcast12069/podcast_playlist_3";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12069_Episode";

        Podcast12069_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12069_track_files);
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12069_track_titles);
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12069_track_descriptions);
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12069_track_types);
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12069_playlist.json");
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // Turn on refresh progress.
        showRefreshProgress();
    }

    private void refreshAdapter()
    {
        // Creates the adapter on the first call; later calls only swap in the playlist and, when
        // bound, the cache service. An unbound cache service leaves the adapter's current source
        // in place. The saved scroll position is then restored, and a pending autoplay request is
        // served if a service is bound.
        if (recyclerView == null)
        {
            return;
        }

        // Give the adapter our playlist and cache service.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast12069
                    ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Handle auto play.
        if (playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a playlist already paused or playing here is not restarted. The request is cleared
            // whether or not it played. Without a service, it stays for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylistBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play if nothing is playing, or if another playlist is paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistBeingPlayed))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylistBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play if nothing is playing, or if another playlist is paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistBeingPlayed))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /** Restores the saved scroll position of the list. */
    private void restoreScrollPosition()
    {
        // Reads the index saved by saveListState from this activity's own preferences, or 0 when
        // none is stored.
        int listIndex = 0;
        SharedPreferences localPreferences = getPreferences(MODE_PRIVATE);
        if (localPreferences != null)
        {
            listIndex = localPreferences.getInt(EXTRA_LISTINDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /** Saves the scroll position and the playlist state. */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Takes the first fully visible row, or 0 when no row is fully visible. With rows 7
            // and onward fully shown, 7 is stored and later scrolled back to.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences localPreferences = getPreferences(MODE_PRIVATE);
            if (localPreferences != null)
            {
                SharedPreferences.Editor editor = localPreferences.edit();
                if (editor != null)
                {
                    editor.putInt(EXTRA_LISTINDEX, firstVisiblePosition);
                    if (playlist != null)
                    {
                        // Also stores the playback state name and the current index under
                        // "currentTrack". commit writes them before onPause returns.
                        editor.putString(EXTRA_PLAYERSTATE, playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startCacheSync()
    {
        // Each call starts a new task; only the latest one is held in cacheSyncTask for onStop to
        // cancel.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private void showRefreshProgress() {
        // If the menu exists, the refresh item's action view is expanded. Otherwise
        // progressPending is set, and onCreateOptionsMenu calls this again once it has found the
        // refresh item.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Saves the playlist on a background thread.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12069.PlaylistManager.action.SAVE", null, this, Podcast12069_PlaylistManager.class);
        playlistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12069_playlist.json");
        // The playlist travels through the manager's static slot, which is set before
        // startService; the intent carries only the file name.
        Podcast12069_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // The legacy dialog API builds each id once here, and onPrepareDialog fills in the
        // contents each time showDialog runs.
        switch (id)
        {
            case Dialog_TrackInfo:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case Dialog_GettingTrackInfo:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so it is built fresh next time. With no task running, the cancel only
                        // dismisses it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With showShareAction set, the share item is pinned to the app bar with an icon;
        // otherwise the item is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set, that is for expandable
        // playlists. A progress request made before the menu existed is replayed here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running fetch and drops references; the audio service reference is released
        // here, not in onServiceDisconnected.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Opens the episode screen for the current track when the service is playing this
                // playlist and an index is set; otherwise shows a toast. The item counts as
                // handled in both cases.
                if (playlist != null && audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentTrack != -1)
                    {
                        Intent intent = new Intent(this, Podcast12069_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast12069_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list, so
                // refreshAdapter can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                // Without a playlist, the repeat items fall through to the base class.
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.share:
            {
                String shareText = "";
                // While the service is active, the text comes from its now-playing text and its
                // current URI: now-playing X and URI u give listening_to(X) followed by " u". A
                // now-playing text equal to R.string.no_track is dropped, which leaves just u.
                // Otherwise the label of the playlist's current item is used, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareBarBody = shareText.length() == 0
                        ? getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBarBody);
                startActivity(shareIntent);
                return true;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Refills the track info dialog each time it is shown. Every section with empty text has
        // its heading, divider and text set to GONE, so rows shown for one item are hidden again
        // for an item that lacks them.
        if (id == Dialog_TrackInfo)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text.
                            // trackInfoScrollY is 0 for a newly fetched item and holds the saved
                            // offset after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == Dialog_GettingTrackInfo)
        {
            // Preparing this dialog starts the fetch. Live streams use StreamInfoTask, unless
            // their URI equals lastBadHtml, in which case empty info is shown at once. Assets are
            // read through a file descriptor, and everything else by URL.
            final AudioItem item = this.pendingTrackInfoItem;
            // A null item only removes the progress dialog, through the post at the end of this
            // branch.
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask shoutcastInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info)
                    {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetTrackInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTrackInfoTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder f and URI
                        // a.mp3 give "f/a.mp3". With no folder, the URI is used alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // If the asset cannot be opened, the references are cleared and empty info
                        // is posted, so the info dialog replaces the progress dialog instead of
                        // leaving it open.
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask urlTrackInfoTask = new MetadataTask(listener);
                trackInfoTask = urlTrackInfoTask;
                urlTrackInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(Dialog_GettingTrackInfo);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are reconsidered on restart. An EXPANDED status from the
        // manager triggers a new expansion, and SAVED requests a load with the 24-hour maximum
        // age. Other statuses leave the playlist as it is.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast12069_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending item is stored. A missing key restores as null, which onCreate reads as
        // no fetch in progress.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(EXTRA_GETTINGTRACKINFO, pendingTrackInfoItem);
        }
        outState.putString(EXTRA_LASTBADHTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWINGTRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACKINFOTITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACKINFOALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACKINFOARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACKINFOYEAR, trackInfoYear);
        outState.putString(EXTRA_TRACKINFOSHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACKINFODESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_STARTPROGRESSWHENACTIONREADY, progressPending);
        outState.putBoolean(EXTRA_NEEDREFRESHACTION, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLISTISEXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUSTEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 is ignored, which keeps the previous color.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /** Receiver to handle events from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Drops every broadcast unless the service plays this playlist, so another playlist's
         * position updates do not move this screen's bar. STATE_CHANGED redraws the list.
         * POSITION_CHANGED sets the bar and time label from SEEK_POSITION, which defaults to 0.
         * ERROR shows the message as the track title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Do nothing unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update progress bar, if we have one.
                if (progressBar != null)
                {
                    int trackProgress = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(trackProgress);
                    setCurrentTimeText(formatTime(trackProgress));
                }
                else
                {
                    isLoggingEnabled();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

}
