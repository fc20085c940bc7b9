package com.zalnodor.murottalalquran.quranmp3;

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
 * Implements the adapter's listener interfaces, so PlaylistAdapter reports row taps and context
 * menu requests back here using the row's array index in the playlist.
 */
public class Podcast11971 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /*************************************************************************************************************
     *
     * PlaylistAdapter.EpisodeClickListener implementation
     *
     *************************************************************************************************************/

    @Override
    public final void onEpisodeClick(int arrayIndex) {
        // A negative index means the tap did not resolve to a row, so nothing opens.
        if (arrayIndex < 0) {
            return;
        }

        Intent i = new Intent(this, Podcast11971_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", arrayIndex);
        // The episode screen gets only the index through the intent and reads the list from the
        // manager's static slot, so the slot has to be set before the activity starts.
        Podcast11971_PlaylistManager.setCurrentPlaylist(playlist);
        // The intent is not started directly: it is wrapped in an AdLoadCallback and handed to
        // AdLoader.showThen.
        AdLoader.showThen(this, new AdLoadCallback(this, i));
    }

    /*************************************************************************************************************
     *
     * Nested Classes
     *
     *************************************************************************************************************/

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. LOADED and EXPANDED swap in the manager's current
         * playlist, NOT_LOADED falls back to a full expansion, and ERROR only matters here when it
         * reports ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because it compares the service's list
                // with the list now on screen. It is true when the service holds no list or a list
                // with the same identity, and false when no service is bound.
                boolean audioIsPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Every reload sets repeat back to OFF instead of carrying the old list's setting,
                // and shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpPlaylist = Podcast11971_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field already holds the new list at this point, so the isEqualTo check
                    // inside syncServicePlaylist compares the service's list with the new one.
                    syncServicePlaylist(playlist);

                    setupList();

                    // Only the LOADED reply saves here; the EXPANDED branch skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // Restore playlist that was in AudioService when this onReceive started running.
                    if (audioIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expandPlaylist starts the refresh animation, and it keeps running until an
                // EXPANDED or ERROR_EXPANDING reply stops it.
                expandPlaylist();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioIsPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tmpPlaylist = Podcast11971_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    // Restore playlist that was in AudioService when this onReceive started running.
                    if (audioIsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the animation even when the manager had no playlist to hand over, so the
                // spinner does not stay on.
                stopRefreshAnimation();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything here
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.ERROR".equals(action)) {
                String resultText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");

                if (resultText != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the extra must be one of the enum names.
                    PlaylistStatus result = PlaylistStatus.valueOf(resultText);

                    switch (result) {
                        case ERROR_EXPANDING:
                            // Hide animating refresh icon
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaylistActive is also false when either the service or the playlist is null, so
            // no broadcast is handled before both exist.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

                // The list rows show the playback state, so they need to be re-bound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing. The same value drives
                    // both the seek bar and the formatted time text.
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

                return;
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    // The error text takes the place of the track title, and through trackTitle it
                    // also survives recreation of the activity.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache. Unlike the playback receiver, it is not limited to the
     * playing playlist, because download state shows on every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The list rows show the cache state, so they need to be re-bound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                // Broadcasts with a missing or empty source uri are ignored.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    // indexOfUri returns -1 for a uri that is not in this list, so the toast shows
                    // only when one of this screen's tracks was deleted.
                    if (index != -1) {
                        Toast.makeText(Podcast11971.this, com.zalnodor.murottalalquran.quranmp3.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");

                // Only these two file names start a resync: the shared file passed to switchFile
                // and this screen's own file passed to preloadFile.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11971_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                // An empty or missing message produces no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11971.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Brings cache entries for this playlist in line with the storage and the playback state in
     * the background. doInBackground returns true when any entry changed, and onPostExecute then
     * rebinds the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // A local copy, so the loop keeps the same service reference even if onStop clears the
            // field while the task runs.
            final AudioCacheService audioCacheService = Podcast11971.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Autosave is kept only while storage is available.
                boolean autoSave = StorageUtils.isStorageAvailable();
                boolean resumeDownloads = StorageUtils.isDownloadQueueEnabled();

                if (audioService != null) {
                    // Only the item the service is playing from this playlist counts as current.
                    boolean audioIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = audioIsPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel(true) ends it between
                    // items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemUri = audioItem.uri;
                        boolean isSameItem = audioItem.isSameAs(currentItem);

                        // Example: an entry flagged autosave whose file is gone has the flag
                        // cleared. A plain DOWNLOADED entry whose file exists while storage is
                        // available becomes autosave; if the file is missing it drops back to
                        // NONE.
                        if (audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.autoSave) {
                                // Clear autosave when it is off or the saved file is gone.
                                if (!(autoSave && isFileAvailable(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setAutoSave(itemUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (autoSave && isFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setAutoSave(itemUri, true);
                                } else {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                }

                                result = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued downloads are restarted only when the download queue is
                            // enabled, and only for remote items that are not live streams.
                            if (resumeDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) && (!audioIsPlaylist || !isSameItem)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this list is set to STOPPED, so only
                                // one row shows as playing.
                                audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);

                                result = true;
                            }
                        }

                        // The current track's status is copied from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (audioIsPlaylist && isSameItem) {
                            CacheItem.CacheStatus status;

                            if (audioService.isPlaying()) {
                                status = audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    // When the service is neither playing nor paused, the entry is
                                    // left as it is and result is not set.
                                    continue;
                                }

                                status = CacheItem.CacheStatus.PAUSED;
                            }

                            audioCacheService.setStatus(itemUri, status);

                            result = true;
                        }
                    }
                } else {
                    // With no AudioService bound, only the autosave and downloaded checks run;
                    // playback statuses are not touched.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemUri = audioItem.uri;

                        if (audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.autoSave) {
                                if (autoSave && isFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    // The autosave entry is still backed by an existing file, so
                                    // nothing changed and result stays as it was.
                                    continue;
                                }

                                audioCacheService.setAutoSave(itemUri, false);
                            } else {
                                // Entries that are neither autosave nor DOWNLOADED need no fix.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }

                                if (autoSave && isFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setAutoSave(itemUri, true);
                                } else {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                }
                            }

                            // Each path that gets this far has changed the entry.
                            result = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
            // Cancel does not call onPostExecute()
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground always returns a Boolean, so the cast is safe to unbox.
            Boolean result = (Boolean) resultObj;

            // Rows are rebound only when the task ran to completion, found a change, and the list
            // view still exists.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*************************************************************************************************************
     *
     * Fields and Constructors
     *
     *************************************************************************************************************/

    private static boolean showDownloadOptions = true;
    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private String trackTitle;
    /**
     * Set in audioConnection and cleared only in onDestroy; onStop unbinds the service but leaves
     * this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true by the connection callback and false in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean cacheBindRequested;
    /**
     * Holds a value only between the cache connection and onStop.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the details dialog. It is saved across recreation and reset to 0 for each
     * new set of details.
     */
    int trackInfoScrollY;
    /**
     * trackInfo texts are filled by fillTrackInfo and shown section by section in onPrepareDialog
     * for dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. It is non-null from the request until
     * showTrackInfo, and it is saved in instance state so the lookup can be issued again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose lookup failed, which isNewErrorHtml compares
     * against.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the manager; in that
     * case the list is loaded, expanded and saved by intent instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the list are ready; onCreate
     * sets it false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu has been created, and also null when the refresh item is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh animation made before the menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean refreshNeeded;

    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance in audioConnection, so that the screen and the
     * service work on the same object.
     */
    private Playlist playlist;
    private PlaylistSource playlistSource;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private int toolbarColor;

    /**
     * -1 means the color has not been resolved yet; onCreate fills it from the theme.
     */
    int accentColor = -1;

    /**
     * -1 means no request is pending. Otherwise the value is 1, 2 or 3 for ringtone, notification
     * or alarm, and it is also used as the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * The row to set as a sound once the permission steps finish; -1 when none is pending.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int previousX = -536870913;
    private int previousY = -536870913;

    /**
     * Mirrors the cache bind flags for AudioService; both are reset in onStop after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Context menu groups 1, 2 and 3 act only while the matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Controls whether the share entry is added to each row's context menu and whether group 4
     * acts.
     */
    private boolean canShare = true;
    /**
     * When true the toolbar share action is always shown; when false it is removed from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Toggled by the blink runnable on each run, so the time text flashes.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so every runnable posted to it
     * touches dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of setupList
     * or audioConnection first has both the list and the service uses it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * PendingIntents that differ only in extras count as the same, so callers pass a distinct
     * request code for each download. Flags 0 return an existing match unchanged.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist list, int index, String title, int playNotificationNumber) {
        Intent serviceIntent = createPlayIntent(context, list, index, title);

        return PendingIntent.getService(context, playNotificationNumber, serviceIntent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist list, int index, String title) {
        // Explicit PLAY intent for AudioService carrying the row index, player type 2, the
        // playlist id when there is a list, the manager prefix, and a title when it is non-empty.
        Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);

        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

        if (list != null) {
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", list.id);
        }

        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11971_PlaylistManager.getPackagePrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
        }

        // Lets the service load the playlist itself before playing
        Intent getPlaylistIntent = Podcast11971_PlaylistManager.createLoadIntent(context, "Podcast11971_playlist.json");
        // Takes a fresh request code from RequestCodes.next(), so this load PendingIntent is not
        // confused with one made for an earlier play intent.
        playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                context, RequestCodes.next(), getPlaylistIntent, 0));

        return playIntent;
    }

    /**
     * Builds the text for the share sheet. For example, title "T" with artist "A", no album and a
     * date gives "T (A, <short date>) " followed by the uri; title only gives "T " plus the uri;
     * no title gives the uri alone. The result is then passed as the argument of the listening_to
     * string.
     */
    private String buildShareText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveDate) {
                            // The raw date string is parsed and shown as an abbreviated date with
                            // no time; the same formatting is repeated in each of the three
                            // branches.
                            Date d = DateParser.parse(date);
                            date = DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            title += ", " + date;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            date = DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            title += ", " + date;
                        }
                    } else if (haveDate) {
                        Date d = DateParser.parse(date);
                        date = DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        title += date;
                    }

                    title += ")";
                }

                // A space separates the title part from the uri that follows.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // An empty result, when there is no item or no uri, still goes through listening_to.
        return getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to, result);
    }

    /**
     * Records the request, then either asks for the storage permission or, when it is already
     * granted, sets the sound at once. The ringtone type is used as the permission request code,
     * so onRequestPermissionsResult can tell which sound to set and reads the row from
     * pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // Android returns true here when the user has refused before but did not choose to
            // stop being asked, so an explanation is shown first.
            if (shouldShowRationale) {
                showPermissionDialog(getString(com.zalnodor.murottalalquran.quranmp3.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast11971.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // The negative button also lands here, since
                                        // showPermissionDialog gives both buttons the same
                                        // listener; it drops the pending request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt is shown directly, using the same request
                // code scheme.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (ringtoneType) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Once the sound has been set directly, the pending request is done.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.zalnodor.murottalalquran.quranmp3.R.string.Podcast11971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Asks the manager to load the saved JSON playlist; it replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate and onRestart pass 86400000, which is 24 hours in
     * milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent getPlaylistIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.action.LOAD", null, this, Podcast11971_PlaylistManager.class);
        getPlaylistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11971_playlist.json");
        getPlaylistIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(getPlaylistIntent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.zalnodor.murottalalquran.quranmp3.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color was found, so the previous toolbar color stays.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // 50 is the request code used for the write settings screen
        if (request == 50) {
            // When write settings access was granted, the stored request goes through
            // setRingtoneWithPermission again, which then checks the storage permission. When it
            // was not granted, the request is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is called for every request code, including 50.
        super.onActivityResult(request, response, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the transport controls. Play, pause and stop go to the service as intents, prev and
     * next go to the service or step the list directly, and the repeat indicator moves to the next
     * mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == com.zalnodor.murottalalquran.quranmp3.R.id.play) {
            if (audioService != null) {
                // The service is given this list first, so the index in the intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // With no list the service is told to play index 0.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);

                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == com.zalnodor.murottalalquran.quranmp3.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == com.zalnodor.murottalalquran.quranmp3.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == com.zalnodor.murottalalquran.quranmp3.R.id.prev) {
            if (isPlaylistActive()) {
                // Use the service when it is playing this playlist in case what is
                // currently playing is not in the list.
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // When the service is not on this list, only the list's current index moves, and
                // the rows are rebound to show the new current row.
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast11971.this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.zalnodor.murottalalquran.quranmp3.R.id.next) {
            if (isPlaylistActive()) {
                // Use the service when it is playing this playlist in case what is
                // currently playing is not in the list.
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast11971.this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.zalnodor.murottalalquran.quranmp3.R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                getString(com.zalnodor.murottalalquran.quranmp3.R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                getString(com.zalnodor.murottalalquran.quranmp3.R.string.audio_shuffle_is_off);
            }
        } else if (viewId == com.zalnodor.murottalalquran.quranmp3.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode applies the
            // mode, stores it and shows the message.
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(com.zalnodor.murottalalquran.quranmp3.R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(com.zalnodor.murottalalquran.quranmp3.R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(com.zalnodor.murottalalquran.quranmp3.R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Fills a row's context menu. Each entry's group id names the action that
     * onContextItemSelected carries out: 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. The item id is the
     * row's array index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int arrayIndex) {
        // No menu is built for an index outside the list.
        if (playlist == null || !playlist.isValidIndex(arrayIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(arrayIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service only the share entry can be added.
        if (audioCacheService != null) {
            boolean isCurrent;

            // Remote items that are not cached get the download and stream options.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri)) {
                if (showDownloadOptions) {
                    boolean isDownloadable = false;
                    String uri = item.uri;

                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

                        // Example: a status of NONE or STREAMING allows downloading, while QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING does not.
                        isDownloadable = (status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING);
                    }

                    if (isDownloadable) {
                        // Download-and-play is left out while the item is streaming; plain
                        // download is still offered.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, arrayIndex, Menu.NONE,
                                    com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, arrayIndex, Menu.NONE,
                                com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_download);
                    }
                }

                // Only show cancel download option if currently downloading
                boolean isDownloading = false;
                String uri = item.uri;

                if (audioCacheService != null) {
                    isDownloading = (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                }

                if (isDownloading) {
                    menu.add(13, arrayIndex, Menu.NONE,
                            com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_cancel_download);
                }

                boolean isStreamable = false;
                uri = item.uri;

                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    isStreamable = (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING);
                }

                if (isStreamable) {
                    menu.add(14, arrayIndex, Menu.NONE,
                            com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_stream);
                }

                // Current means the service holds this list and this row is the list's current
                // index.
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(arrayIndex);

                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, arrayIndex, Menu.NONE,
                            com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_pause);
                }

                // Stop is offered while the current track plays or is paused, and rewind only when
                // the playback position is past 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, arrayIndex, Menu.NONE,
                            com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, arrayIndex, Menu.NONE,
                                com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                    // For a row that is not current, rewind is offered when its cache index is
                    // above 0.
                    menu.add(18, arrayIndex, Menu.NONE,
                            com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
                }
            } else {
                // Audio is available from the device or fully cached.
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(arrayIndex);

                // Reads the state stored on the playlist, which syncServicePlaylist copies from
                // the service, instead of asking the service directly.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered unless this row is current and already Playing.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, arrayIndex, Menu.NONE,
                            com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, arrayIndex, Menu.NONE,
                                com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, arrayIndex, Menu.NONE,
                                com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, arrayIndex, Menu.NONE,
                                com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(18, arrayIndex, Menu.NONE,
                                com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only for items whose file is in the cache.
                if (item != null && audioCacheService.isFileCached(item.uri)) {
                    menu.add(19, arrayIndex, Menu.NONE,
                            com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every valid row while canShare is true, even when no cache service is
        // bound.
        if (canShare) {
            menu.add(4, arrayIndex, Menu.NONE,
                    com.zalnodor.murottalalquran.quranmp3.R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets up the list view, restores the saved dialog and menu state, then either builds the
     * playlist at once or leaves it to the manager. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.zalnodor.murottalalquran.quranmp3.R.string.Podcast11971_activity_title);

        recyclerView = (RecyclerView) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is read only when no accent color has been set yet.
        if (accentColor == -1) {
            accentColor = ActivityUtils.getThemeColor(this);
        }

        // True when track info is shown or being looked up
        boolean restoringTrackInfo;

        // Each saved key matches one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running counts as showing track info, so it affects the max
            // age passed to loadPlaylist below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                // A restored title is shown right away instead of waiting for a broadcast.
                setTrackTitle(trackTitle);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent i = getIntent();
        if (i != null && savedInstanceState == null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the activity does not
            // start playback again.
            pendingAutoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is idle this screen chooses the source; while it is busy, the list
        // arrives later through its broadcast.
        if (!Podcast11971_PlaylistManager.isLoadingOrExpanding(this)) {
            // The types and files arrays decide whether the playlist has to be expanded by the
            // manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11971_track_types,
                    R.array.Podcast11971_track_files);

            if (playlistExpandable) {
                // Expandable lists keep the refresh item in the menu.
                refreshNeeded = true;

                // Load playlist according to a one day age limit unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built straight from the four resource arrays in MANUAL
                // expand mode, with the same id and detail class that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast11971/podcast_playlist_30";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Podcast11971_track_files,
                        R.array.Podcast11971_track_titles,
                        R.array.Podcast11971_track_descriptions,
                        R.array.Podcast11971_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11971_Episode";
                playlist = resourceExpander.build();

                // No manager broadcast will follow for this path, so the adapter is set up here.
                setupList();
            }
        } else {
            // The flags are recomputed only on a fresh start, because after recreation the saved
            // values already hold them.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Podcast11971_track_types,
                        R.array.Podcast11971_track_files);
                playlistExpandable = refreshNeeded;
            }

            if (Podcast11971_PlaylistManager.isExpanding(this)) {
                // The spinner resumes when the manager is still expanding.
                startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);

        LinearLayout contentLayout = (LinearLayout) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentLayout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            // The rotation is recorded when the display is available; otherwise it stays -1.
            displayRotation = d.getRotation();
        }
    }

    /**
     * Dialog 2 shows track details, and dialog 3 is the indeterminate progress dialog shown while
     * they are looked up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(com.zalnodor.murottalalquran.quranmp3.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing the details clears the flag, so saved state does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(com.zalnodor.murottalalquran.quranmp3.R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next request builds a
                // new one and onPrepareDialog starts a new lookup.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Sets up the toolbar menu: share is pinned or removed, and the refresh item is kept only when
     * refreshNeeded is true. Any animation requested before the item existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.zalnodor.murottalalquran.quranmp3.R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(com.zalnodor.murottalalquran.quranmp3.R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.zalnodor.murottalalquran.quranmp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.zalnodor.murottalalquran.quranmp3.R.id.share);
        }


        if (refreshNeeded) {
            // Stored so the animation helpers can expand or collapse the item later.
            refreshMenuItem = menu.findItem(com.zalnodor.murottalalquran.quranmp3.R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.zalnodor.murottalalquran.quranmp3.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout after the delayed load.
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentLayout);
    }

    /**
     * Cancels any running lookup and drops the references; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Returns true for handled items and otherwise falls back to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == com.zalnodor.murottalalquran.quranmp3.R.id.preferences) {
            Intent settingsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(settingsIntent);
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.share) {
            String text = "";

            // First see if we can get information from the running audio service
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();

                // The placeholder no_track text is not shared as a title.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(com.zalnodor.murottalalquran.quranmp3.R.string.no_track))) {
                    text = getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = buildShareText(audioItem);
            }

            if (text.length() == 0) {
                // Invite them to share the app
                String subject = ActivityUtils.getAppName(this, accentColor);
                text = getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to, subject);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.refresh) {
            // The scroll position is saved before expanding; the existing rows stay until
            // PLAYLIST_EXPANDED replaces them.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.goto_current_track) {
            boolean serviceIsPlaylist = false;
            boolean started = false;

            // Opens the episode screen at the current index, but only when the service holds this
            // list and the list has a current track; otherwise a toast reports that there is none.
            if (playlist != null && audioService != null) {
                serviceIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (serviceIsPlaylist && currentIndex != -1) {
                    started = true;

                    Intent intent = new Intent(this, Podcast11971_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast11971_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
            }

            if (!started) {
                Toast.makeText(Podcast11971.this, com.zalnodor.murottalalquran.quranmp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.repeat_mode_off) {
            if (playlist != null) {
                // Repeat items count as handled only when there is a list to apply them to.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            handled = false;
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            handled = false;
        } else if (id == com.zalnodor.murottalalquran.quranmp3.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Carries out a context menu choice. The item id is the row index set in
     * onCreateItemContextMenu, and the group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int arrayIndex = menuItem.getItemId();

        // -1 means the item is not one of the row entries, so it goes to super.
        if (arrayIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts the
        // lookup from pendingItem.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(arrayIndex);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }

            break;

        case 1:
            // Groups 1, 2 and 3 first need write settings access and then the storage permission;
            // each step records the type and row so the chain can go on after the result returns.
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, arrayIndex);
                } else {
                    requestWriteSettingsPermission(1, arrayIndex);
                }
            }

            break;

        case 2:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, arrayIndex);
                } else {
                    requestWriteSettingsPermission(2, arrayIndex);
                }
            }

            break;

        case 3:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, arrayIndex);
                } else {
                    requestWriteSettingsPermission(3, arrayIndex);
                }
            }

            break;

        case 4:
            if (canShare) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(arrayIndex);

                    if (item != null) {
                        String text = buildShareText(item);

                        // When no share text could be built, the share invites the user to the app
                        // by name instead.
                        if (text.length() == 0) {
                            // Invite them to share the app
                            String subject = ActivityUtils.getAppName(this, accentColor);
                            text = getString(com.zalnodor.murottalalquran.quranmp3.R.string.listening_to, subject);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;

        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(arrayIndex);

                // Live streams and local items are not downloaded.
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    // A fresh request code for each download keeps its play PendingIntent apart
                    // from those of other downloads.
                    int notificationId = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(this, playlist, arrayIndex,
                            item.title, notificationId);

                    if (playIntent == null) {
                        Toast.makeText(Podcast11971.this, com.zalnodor.murottalalquran.quranmp3.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    } else {
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent starts it with the same autoplay data as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(item.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }

            break;

        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(arrayIndex);

                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    Intent intent = null;

                    // Same direct-or-intent choice as download-and-play, with AUTOPLAY false.
                    if (audioCacheService == null) {
                        intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", item.uri);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    } else {
                        audioCacheService.startDownload(item.uri, false);
                    }

                    if (intent != null) {
                        startService(intent);
                    }
                }
            }

            break;

        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(arrayIndex);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }

            break;

        case 14:
        case 15:
            // Stream and play both go through playTrack.
            playTrack(arrayIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause only acts when the row is the current track of the list the service holds.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            break;

        case 17:
            // Stop follows the same rule as pause.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            break;

        case 18:
            if (audioService != null && playlist != null) {
                boolean clearCache = false;

                // Rewinding the current track seeks the player to 0 and resets the row's cache
                // size to 0; for any other row only the cache size is reset. Rows are rebound in
                // both cases.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(arrayIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getUri(arrayIndex), 0);
                    }

                    clearCache = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setCacheSize(playlist.getUri(arrayIndex), 0);

                    clearCache = true;
                }

                if (clearCache) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(arrayIndex);

                if (item != null) {
                    Intent intent = null;

                    // Without a bound cache service, deletion is sent as a DELETE intent that
                    // starts the service.
                    if (audioCacheService == null) {
                        intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", item.uri);
                    } else {
                        audioCacheService.deleteCached(item.uri);
                    }

                    if (intent != null) {
                        startService(intent);
                    }
                }
            }

            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list's scroll position and playback state are stored on each pause, so
        // restoreListState can scroll back.
        saveListState();

        // Set true in onRetainCustomNonConfigurationInstance and false on each pause.
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its texts here each time it is shown. Dialog 3 starts the lookup that fills
     * them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Artist, album, year, shoutcast and description sections are each shown only when
                // their text is non-empty, and set to GONE otherwise. fillTrackInfo sets artist,
                // album and year to "", so those sections stay hidden for details it fills.
                if (showingTrackInfo && trackInfoView != null) {
                TextView infoText = (TextView) trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.title_text);
                if (infoText != null) {
                    String displayText = trackInfoTitle;

                    if (displayText == null || displayText.length() == 0) {
                        // A missing title is shown as the track_has_no_title text.
                        displayText = getString(com.zalnodor.murottalalquran.quranmp3.R.string.track_has_no_title);
                    }

                    infoText.setText(displayText);
                }

                View sectionHeading = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.artist_heading),
                        sectionLine = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.artist_line);

                infoText = (TextView) trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }


                sectionHeading = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.album_heading);
                sectionLine = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.album_line);

                infoText = (TextView) trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.year_heading);
                sectionLine = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.year_line);

                infoText = (TextView) trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.shoutcast_heading);
                sectionLine = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.shoutcast_line);

                infoText = (TextView) trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.description_heading);
                sectionLine = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.description_line);

                infoText = (TextView) trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }

                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.scrollview);

                        if (scrollView != null) {
                            // Requires layout to have happened so doing in next Message Loop call
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }

                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }

                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3: {
                // Picks the lookup by item type: live streams use StreamInfoTask, assets use
                // AssetInfoTask on an opened file descriptor, and everything else uses
                // MetadataTask on the uri. Each task hands its result to showTrackInfo.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last lookup failed is shown without asking again.
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;

                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(ShoutcastInfo details) {
                                    // No result is a failed lookup: the uri is kept, so the next
                                    // request skips it.
                                    if (details == null) {
                                        onError(item, item.uri);
                                        return;
                                    }
                                    showTrackInfo(item, details);
                                }

                                public void onError(AudioItem audioItem, String htmlText) {
                                    // Storing the failing uri makes isNewErrorHtml return false
                                    // for it, so the next request shows empty details at once.
                                    lastErrorHtml = htmlText;
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // A stream whose last lookup failed gets empty details without running the
                        // task again.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;

                    TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo details) {
                            showTrackInfo(item, details);
                        }
                    };

                    // Assets are opened from the app's assets under the playlist folder; for
                    // example, folder "audio" and uri "a.mp3" open "audio/a.mp3", and an empty or
                    // null folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        trackInfoTask = assetTask;
                        try {
                            String absoluteFullName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String relativeUri = folder != null && !"".equals(folder) ? folder + "/" + absoluteFullName : absoluteFullName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativeUri)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // empty details are posted, so the dialogs swap on a later turn of the
                            // message loop.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    MetadataTask task = new MetadataTask(fileCallback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to look up, so the progress dialog is
                // removed and the flag cleared on the next turn of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showingTrackInfo = false;
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * The goto_current_track item is visible only under the same condition that
     * onOptionsItemSelected checks before opening the episode screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(com.zalnodor.murottalalquran.quranmp3.R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean canGotoCurrentTrack = false;

            if (playlist != null && audioService != null) {
                boolean serviceIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (serviceIsPlaylist && currentIndex != -1) {
                    canGotoCurrentTrack = true;
                }
            }

            gotoCurrentTrackItem.setVisible(canGotoCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from setRingtoneWithPermission. Only the
     * first result is checked, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable list, the manager's stored status decides what happens:
     * EXPANDED expands again, SAVED reloads with the 24-hour age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast11971_PlaylistManager.readStatus(this);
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
        // Marks that a non-configuration instance is being kept; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If there is a pending lookup, re-issue when restarted
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the details dialog is showing;
        // otherwise the stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    /**
     * Reads the default play mode, binds AudioService with a START intent, starts and binds the
     * cache service, and registers the four broadcast receivers. onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent playIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

            // BIND_AUTO_CREATE creates the service when it is not running.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheService = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheService);
            bindService(cacheService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When the cache is still bound, the same files are selected as in the connection
            // callback.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11971_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null.
        if (audioCacheReceiver == null) {
            // We care about several messages from AudioCacheService
            // to update the UI.
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            // We care about several messages from AudioService
            // to update the UI.
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // We care about several messages from the playlist manager
            // to update the UI.
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * The order matters: the playlist is saved unless the manager is already saving or expanding,
     * the sync is cancelled, both services are unbound, and all receivers are removed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast11971_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter stops using the cache before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Detach the cache from the list while stopped.
            adapter.setCacheSource((PlaylistSource) null);
        }

        // Called while audioCacheService still holds the service; the unbind block below sets it
        // to null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again when next needed, for example by setTrackTitle.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(com.zalnodor.murottalalquran.quranmp3.R.layout.audio_main);
    }

    /**
     * True only when both the service and the list exist and the service holds a list with the
     * same identity.
     */
    private boolean isPlaylistActive() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Example: after a failed lookup for "u", isNewErrorHtml("u") is false and the lookup is
     * skipped, while any other non-null uri returns true.
     */
    private boolean isNewErrorHtml(String htmlText) {
        return (htmlText != null && !htmlText.equals(lastErrorHtml));
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write settings permission, so the answer is true; from
        // API 23 on Settings.System.canWrite decides.
        boolean result = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

        if (!result) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the request and explains the need. On OK it opens this package's write settings
     * screen with request code 50, and onActivityResult continues from there; any other choice
     * drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(com.zalnodor.murottalalquran.quranmp3.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the title for instance state and shows it; the view is looked up again after onStop
     * clears the reference.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(com.zalnodor.murottalalquran.quranmp3.R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Makes the row current and asks the service to play it from the cached position when there is
     * one. Nothing plays without an adapter item or a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                // SEEK_TO is added only for a cache index of 0 or more.
                int seekPosition = audioCacheService.getCacheIndex(item.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                }
            }

            startService(playIntent);

            // Cleared so the title view is looked up again on the next update.
            trackTitleText = null;

            // Binds again when the connection was lost, so the service reference stays available.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a list and a valid row, and
     * that the row is not a live stream. A device with no phone radio cannot take a ringtone. The
     * item, folder and type are then sent to SetRingtoneService.
     */
    private void setTrackAsSound(int arrayIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(arrayIndex) ? playlist.getItem(arrayIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeText = getSoundTypeName(type);

                        String message = getString(com.zalnodor.murottalalquran.quranmp3.R.string.unable_to_set_live_stream,
                                ringtoneTypeText);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // isCellular is false when the device reports no phone type; in that case
                    // notification and alarm sounds are still allowed, but a ringtone is not.
                    if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.zalnodor.murottalalquran.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeText = getSoundTypeName(type);

            String message = getString(com.zalnodor.murottalalquran.quranmp3.R.string.unable_to_set_no_external_storage,
                    ringtoneTypeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types; setTrackAsSound is only ever
     * called with those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = com.zalnodor.murottalalquran.quranmp3.R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = com.zalnodor.murottalalquran.quranmp3.R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resourceId = com.zalnodor.murottalalquran.quranmp3.R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private static String getEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The reply comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        int filesArray = R.array.Podcast11971_track_files;
        int titlesArray = R.array.Podcast11971_track_titles;
        int descriptionsArray = R.array.Podcast11971_track_descriptions;
        int typesArray = R.array.Podcast11971_track_types;

        Intent expandIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast11971_PlaylistManager.class);

        // The expander is not filled from resources here; it only carries the id, modes and detail
        // class.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast11971/podcast_playlist_30";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11971_Episode";

        // The manager's current slot must hold this template before the EXPAND intent arrives.
        Podcast11971_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", filesArray);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", titlesArray);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsArray);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesArray);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11971_playlist.json");
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards gives the existing one the new list and
     * the cache. It then restores the scroll position and handles any pending autoplay.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11971));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListState();

        if (playlist != null && audioService != null) {
            // Example: with AutoPlayTrack 3 and the service stopped, track 3 plays; with the
            // service paused on another list it also plays; when the service is playing, or paused
            // on this list, it does not. The index is used up either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean serviceIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending track or autoPlayFirst there is nothing to start, and the flag
                // reset below is skipped.
                if (!autoPlayFirst) {
                    return;
                }

                boolean serviceIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * getPreferences reads a file private to this activity class; the stored first visible row,
     * default 0, is scrolled to.
     */
    private void restoreListState() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // can stop.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Called from the lookup listeners. It clears the lookup state at once and then, on the UI
     * thread, swaps the progress dialog for the filled details dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metaData) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(item, metaData);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts. Only the title, the shoutcast status and the description come from
     * the data; artist, album and year are always set to "".
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metaData) {
        String statusText;

        // Compared by reference, so only the instance returned by ShoutcastInfo.empty() counts as
        // having no metadata.
        if (metaData != null && metaData != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            // Example: item title "Radio" and song "Song X" give "Radio", two line breaks and
            // "Song X"; an empty song title leaves just "Radio".
            trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + newLine + newLine + metaData.getSongTitle() : item.title;

            // Five lines: online or offline (status other than 0 means online), current and unique
            // listeners, peak, maximum, and bitrate.
            statusText = getString(metaData.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                            metaData.currentListeners, metaData.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners,
                            metaData.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners,
                            metaData.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate,
                            metaData.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusText = "";
        }

        trackInfoShoutcast = statusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the freshly loaded playlist to the service, carrying over the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a list, the service's current track is carried over to
        // the new list and the service's state is copied onto it. If the service holds a different
        // playlist, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.getDefaults();

                // Callers set the field to the new list before calling, so a service list equal to
                // it needs no index search.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int foundIndex = serviceList.getCurrentIndex();

                    // The service list's current index is reused when it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri, and -1 means not found.
                    if (foundIndex == -1 || !AudioItem.areSame(serviceList.getItem(foundIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            foundIndex = newPlaylist.indexOf(serviceItem);

                            if (foundIndex == -1) {
                                foundIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            foundIndex = -1;
                        }
                    }

                    // The index is applied only when it is valid for the new list.
                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }

                // Copying the state keeps playlist.state, which the context menu reads, in line
                // with the service.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean isFileAvailable(AudioCacheService audioCacheService, String path) {
        // True only when the cache maps the name to a path whose file exists; a null or empty name
        // is false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Each call makes and runs a new task and keeps it in cacheSyncTask, which onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Applies the mode to the service and the list, stores it under REPEAT_MODE in a named
     * preferences file, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save for the next instance
        SharedPreferences preferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isCellular() {
        // Defaults to true when there is no telephony service.
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item does not exist yet, only the request is recorded in refreshPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clears refreshPending even when there is no item, so a later menu build does not start
        // the spinner.
        refreshPending = false;
    }

    /**
     * Puts this list in the manager's current slot before the SAVE intent, because the manager
     * saves whatever the slot holds.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11971.PlaylistManager.action.SAVE", null, this,
                Podcast11971_PlaylistManager.class);
        saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11971_playlist.json");
        Podcast11971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /*************************************************************************************************************
     *
     * Service Connections
     *
     *************************************************************************************************************/

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives access to the running service object, so the screen calls its
            // methods directly instead of sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // Set playlist on the service to the one we're viewing, if not already playing one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list with the same identity is adopted, so the screen and
                // the service share one object and the adapter shows it. An empty or missing
                // service list is replaced with this one. A different non-empty list is left
                // playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Once the service is known, playback statuses can be synced into the cache.
                startCacheSync();

                // Unlike setupList, this path plays the pending track without checking whether the
                // service is stopped or paused.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);

                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu show goto_current_track now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the cache switches to the shared file, preloads this screen's
            // file, and is attached to the adapter; a sync then runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11971_cache.dat");

            // Marks the service active when it already holds this list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter is detached below, so rows stop reading a cache that is no longer bound.
            cacheBound = false;
            playlistSource = null;

            // Detach the cache from the list, so that we don't try to make changes when
            // the service is gone.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((PlaylistSource) null);
            }
        }
    };

    /*************************************************************************************************************
     *
     * Runnables
     *
     *************************************************************************************************************/

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips the time text between visible and invisible, which makes it blink.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates the seek bar and time text from the service's position; a position of -1
            // shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Run this block again in a second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
