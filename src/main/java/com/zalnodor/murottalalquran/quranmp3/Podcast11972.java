/*
 * Shows one podcast playlist as a scrolling list and drives playback, downloads, ringtones and
 * sharing of its episodes through two bound services, the audio player service and the audio cache
 * service. onCreate either builds the playlist directly from string-array resources or asks the
 * playlist manager service to load or expand a saved JSON copy. That result arrives later as a
 * local broadcast, which replaces the playlist field, syncs it into the player and refills the
 * list. onStart binds both services and registers four local broadcast receivers, and onStop
 * undoes each of these, so service references are usable only between those calls. Per-episode
 * context menus, the options menu and a metadata dialog all act on the shared playlist field by
 * list position.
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
 * The activity is its own click listener for the player buttons, and also the episode-click and
 * context-menu listener for the list adapter. That is why populateList passes this three times
 * when it creates the adapter.
 */
public class Podcast11972 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

//-- Static Variables -----------------------------------------------------------------------------

    private static boolean downloadMenuEnabled = true;

    /**
     * A single checker is shared by every instance and is consulted only by isParentReachable,
     * with the style name "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * 86400000 ms is 24 hours (1000 × 60 × 60 × 24). This is the max-age extra sent when loading
     * the saved playlist file from onCreate and onRestart. onCreate sends 0 instead while a track
     * info dialog is being restored.
     */
    private static final long PLAYLIST_CACHE_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Dialog ids for the managed-dialog calls. DIALOG_TRACK_INFO shows gathered metadata.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone action that was waiting for that permission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * These modes are also used as request codes for the storage permission request, and
     * onRequestPermissionsResult maps them back. They are not RingtoneManager types: mode 3 maps
     * to TYPE_ALARM, which is 4, so the two sets must not be swapped.
     */
    private static final int RINGTONE_MODE_RINGTONE = 1;
    private static final int RINGTONE_MODE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_MODE_ALARM_SOUND = 3;

    /**
     * Group ids for the per-episode context menu. Every entry uses the row position as its item
     * id, so onContextItemSelected switches on the group to find the action and reads the item id
     * to find the episode.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_ITEM = 4;
    private static final int MENU_GROUP_SHOW_METADATA_INFO = 6;

    /**
     * Download and playback groups start at 11 so they cannot collide with the ringtone, share and
     * metadata groups above.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM_AUDIO = 14;
    private static final int MENU_GROUP_PLAYBACK_PLAY = 15;
    private static final int MENU_GROUP_PLAYBACK_PAUSE = 16;
    private static final int MENU_GROUP_PLAYBACK_STOP = 17;
    private static final int MENU_GROUP_PLAYBACK_REWIND = 18;
    private static final int MENU_GROUP_CLEAR_CACHE = 19;

    /**
     * Keys in the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so each key string must stay the same in both places.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

//-- Instance Variables ---------------------------------------------------------------------------

    private String statusText;

    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. It is null until
     * the asynchronous bind completes, so every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Local receivers are created and registered in onStart, and unregistered and nulled in
     * onStop. The null checks in onStart therefore register each receiver at most once per start.
     */
    private AudioServiceReceiver audioStateReceiver;

    /**
     * audioCacheStarted is set when onStart begins the start-and-bind and stays set until onStop.
     * This stops a second bind while the first connection is still pending. audioCacheBound is set
     * only once the connection arrives.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * The bound cache service. It is also handed to the adapter as its cache source, and onStop
     * sets it back to null after unbinding.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The most recent sync task. startCacheSync replaces it on every call, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area. It is saved across recreation and restored
     * by a post after the dialog lays out. A new metadata result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, shoutcast and description strings are what the track info
     * dialog displays. Each empty or null string hides its section, including heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The episode whose metadata is being fetched. It is set before showing the progress dialog,
     * read when that dialog is prepared, and cleared when the result is shown or the fetch is
     * cancelled. Saving it lets a recreated activity restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy call
     * cancel(true) on it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose info query returned null. isNewBadHtml compares against it
     * so that stream is not queried again, and it survives recreation through the saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * picks the load path in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the bound player exist. Each autoplay
     * path clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and set false again by onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Exists only while the options menu holds the refresh item, so animation calls made before
     * the menu is created are recorded in refreshInProgress instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Marks a refresh animation that was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is open or being fetched. It is saved so recreation can
     * re-show the dialog, and it forces a zero max age on the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The one playlist this screen shows. It is replaced when a load or expand broadcast arrives,
     * and by the service's own instance when the bound service already holds the same playlist.
     */
    private Playlist playlist;

    private PlaylistSource cacheListener;

    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by showCurrentTime and showTrackTitle.
     * playTrack and onStop null the title view so the next update finds it again in the current
     * layout.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;

    /**
     * -1 means the theme colour has not been read yet. onCreate fills it in, and share fallbacks
     * pass it when asking for the app name.
     */
    int themeColor = -1;

    /**
     * -1 in both fields means no ringtone action is pending. startRingtoneAction and
     * requestWriteSettingsPermission store the ringtone mode (1 to 3) in pendingTrackIndex and the
     * list position in pendingRingtoneType. The permission callbacks read them back in that order.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by setRepeatMode, so each repeat-mode message updates
     * the same toast through setText.
     */
    private Toast toast = null;

    private int seekPositionCache = -536870913;
    private int playPositionCache = -536870913;

    /**
     * audioBound is set by the connection callback. audioBinding is set as soon as bindService is
     * called, so onStart and playTrack do not bind a second time while a connection is pending.
     * onStop clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * onContextItemSelected acts on the three set-as-ringtone groups only while the matching flag
     * is true. All three start false.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;

    /**
     * showShareItem controls the share entry in each row's context menu and its handling.
     * showShareAction controls the share action in the toolbar.
     */
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;

    /**
     * Created during construction, which happens on the main thread, so runnables posted through
     * it run on the main thread. It is used to defer dialog changes out of task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means none. Whichever of the connection callback or populateList sees a playlist and a
     * bound service first consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * The player connection reconciles the two playlists on every bind. If the service already
     * holds this same playlist, its instance replaces ours, so the current index and state shown
     * match what it plays. If it holds none, it gets ours. If it holds another playlist, nothing
     * is handed over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is taken from the binder's reference holder, which can yield null, so
            // the check below also guards the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // When the playlist has not loaded yet, this sync is skipped and
            // PlaylistManagerReceiver hands the playlist to the service when it arrives.
            if (playlist != null && audioService != null) {
                Playlist plist = audioService.getPlaylist();

                if (plist != null && plist.size() != 0) {
                    // the service already has a playlist; adopt it when it is this one
                    if (playlist.isSamePlaylist(plist)) {
                        playlist = plist;
                        // Every call in this class that hands a playlist to the service sets
                        // player type 2 and, in most paths, marks the service active.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A sync is started here because player state is now readable. The sync marks the
                // current item's cache status as playing, streaming or paused.
                startCacheSync();
                // An explicit track from the launching intent takes priority over autoPlayFirst.
                // Both are cleared so the autoplay happens only once, even if the service
                // reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The options menu is rebuilt so the go-to-current-track item reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * The cache connection points the service at its data files, attaches it to the list adapter
     * so rows can show download status, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The same two calls in the same order are repeated in onStart when the service is
            // already bound, so every start selects these cache files.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11972_cache.dat");
            // The player is marked active here only when it is playing this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter's cache source is cleared, so rows stop querying a service
            // that is gone.
            audioCacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. The flag is flipped after it
     * is applied, so successive runs alternate: visible, invisible, visible and so on.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    (blinkVisible) ?
                    View.VISIBLE
                    :
                    View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second. A position of -1 means the player has no position and is
     * shown as "0:00". The updater reposts itself only while the service reports playing, so
     * pausing or stopping ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast11972.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

//==================================================================================================
// Playback Intents
//==================================================================================================

    static PendingIntent pendingPlaybackIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // The request code keeps PendingIntents apart, because intents that differ only in extras
        // count as the same PendingIntent. Callers pass RequestCodes.next() so each episode's play
        // intent keeps its own track index.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService that carries the track index, player type 2,
     * playlist id, manager action prefix and a non-empty title. It also nests a PendingIntent for
     * the manager's load intent for the same playlist file, so the service receives a way to load
     * that playlist itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11972_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle);
        }

        Intent executeIntent = Podcast11972_PlaylistManager.createLoadIntent(context, "Podcast11972_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), executeIntent, 0));

        return intent;
    }

//==================================================================================================
// Playlist Processing
//==================================================================================================

    private void savePlaylistState() {
        // Remembers the scroll position and playback state in the activity's private preferences.
        // When no row is fully visible, for example in an empty list, the -1 from the layout
        // manager is stored as 0. restoreScrollPosition reads listIndex back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. Because this runs from onPause and before a
                    // refresh, the position is on disk before the activity can be stopped or the
                    // list replaced.
                    editor.commit();
                }
            }

        }
    }

    private void restoreScrollPosition() {
        // Defaults to the top row when nothing has been saved yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void populateList() {
        // Creates the adapter on the first call, with the current playlist and a cache service
        // that may still be null. Later calls swap in the new playlist and cache source. It then
        // restores scroll and handles any pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                audioCacheService,
                R.layout.podcast_list_row_podcast11972
            );
            recyclerView.setAdapter(adapter);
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
        // Autoplay needs both the playlist and the player. If the player is not bound yet, the
        // connection callback performs the autoplay instead.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay starts only when the player is stopped, or paused on another playlist. For
        // example, with track 3 of this playlist playing and autoPlayTrack 5, nothing starts, but
        // autoPlayTrack is still cleared, so playback is not interrupted.
        if (autoPlayTrack >= 0) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                playTrack(0);
            }
        } else {
            // Only the two autoplay branches reach the line that clears autoPlayFirst.
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Supplies the shuffle mode applied to playlists built in onCreate, reloadPlaylist and the
     * manager receiver, and compared by the shuffle indicator toggle.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    order = audioService.getShuffleMode();
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    /**
     * Loaded and expanded playlists get this repeat mode in PlaylistManagerReceiver, so a playlist
     * broadcast resets any repeat mode chosen earlier in the activity.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private void startRefreshAnimation() {
        // without the menu item yet, the animation starts once the options menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * restart an animation that already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * True whenever the service holds this same playlist, whatever its play state. Service
     * broadcasts, prev/next and cache sync use this to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        return
            (audioService != null && playlist != null) ?
            playlist.isSamePlaylist(audioService.getPlaylist())
            :
            false;
    }

    /**
     * Asks the manager to load the saved JSON file if it is not older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * reloadPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.action.LOAD",
                null, this, Podcast11972_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11972_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A template playlist with
     * the id and modes is published first, so it is already current when the manager handles
     * EXPAND. The result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent(
            "com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast11972_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same playlist id is used in onCreate's direct build, so both paths produce the same
        // playlist identity.
        expander.playlistId = "Podcast11972/podcast_playlist_31";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11972_Episode";
        Podcast11972_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast11972_track_files
        );
        intent.putExtra(
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast11972_track_titles
        );
        intent.putExtra(
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast11972_track_descriptions
        );
        intent.putExtra(
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast11972_track_types
        );
        intent.putExtra(
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
            "Podcast11972_playlist.json"
        );
        // Asks the manager to write the expanded playlist to the JSON file, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist itself.
        intent.putExtra(
            "com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(intent);

        // The animation runs until an EXPANDED broadcast, an ERROR_EXPANDING status or onStop
        // stops it.
        startRefreshAnimation();
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.action.SAVE",
                null, this, Podcast11972_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11972_playlist.json");
        Podcast11972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the player without losing its place. If the service plays
     * a different playlist, the method returns and the service is untouched. If the service's
     * playlist is not equal to ours, the service's current track is carried over by index. When
     * that index does not point at the service's current item, the item is looked up in the new
     * playlist by object and then by URI.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaults();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The play state is copied whenever the service already has a playlist, so context
                // menus built from playlist.state reflect the real player.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startCacheSync() {
        // Each call creates a new task. Results come back in onPostExecute, which redraws the list
        // only when something changed.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

//==================================================================================================
// Misc. Internal Methods
//==================================================================================================

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED. A read-only mount counts as not mounted, because ringtone
        // setting needs to write to storage.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Defaults to true. Only a present TelephonyManager reporting PHONE_TYPE_NONE makes this
     * false, so a missing manager still counts as having a phone. setAsRingtone uses this to
     * refuse phone ringtones on devices without one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.formatTime(millis);
    }

    /**
     * If the layout has no time view, the lookup stays null and the text is dropped.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is also stored in statusText, which is saved with the instance state and replayed
     * in onCreate, so an error message survives recreation.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, date) uri" and fills in only the parts that exist. Example:
     * title "Ep 1", artist "B", no album, year parsable gives "Ep 1 (B, <date>) uri". The date is
     * prefixed with ", " only when album or artist comes before it. Without a title only the URI
     * is used. The result is wrapped in the listening_to string, so it is never empty even when
     * the item is null.
     */
    private String buildShareText(AudioItem item) {
        String itemText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemText = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " ("; // format trackInfo with album, artist, and year
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            itemText += ", " +
                                DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL
                                );
                        }
                    } else {
                        if (hasArtist) {
                            itemText += artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                itemText += ", " +
                                    DateUtils.formatDateTime(
                                        this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL
                                    );
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                itemText += DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL
                                );
                            }
                        }
                    }
                    itemText += ")";
                }
                // Separates the title part from the URI. Inside this branch the title is
                // non-empty, so the space is always added.
                if (itemText.length() > 0) {
                    itemText += " ";
                }
                itemText += item.uri;
            } else {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which. Dismissing by
     * back or by touching outside goes to the cancel listener instead. Callers reset the pending
     * ringtone fields in both the negative and cancel paths.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void requestWriteSettingsPermission(int ringtoneType, int menuItemId) {
        // Callers pass the ringtone mode first and the list position second. They are stored in
        // the same fields as in startRingtoneAction, so onActivityResult can replay
        // startRingtoneAction(pendingTrackIndex, pendingRingtoneType).
        pendingTrackIndex = ringtoneType;
        pendingRingtoneType = menuItemId;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen that grants this package write-settings
                            // access. The return is matched in onActivityResult by
                            // WRITE_SETTINGS_PERMISSION_REQUEST.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                            Podcast11972.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingTrackIndex = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingTrackIndex = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that the permission is granted at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * action is a RINGTONE_MODE value and ringtoneType is the list position handed on to
     * setAsRingtone. Without storage permission, the request is made with the mode as request
     * code, after a rationale dialog if the system asks for one, and onRequestPermissionsResult
     * finishes the job. With permission, the mode is mapped to a RingtoneManager type at once:
     * mode 3 for position 7 becomes setAsRingtone(7, TYPE_ALARM).
     */
    private void startRingtoneAction(int action, int ringtoneType) {
        pendingTrackIndex = action;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingTrackIndex holds the mode stored on entry, so the
                                    // result callback can tell which ringtone type was meant.
                                    ActivityCompat.requestPermissions(
                                        Podcast11972.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingTrackIndex
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingTrackIndex = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingTrackIndex = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    Podcast11972.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action
                );
            }
        } else {
            switch (action) {
                case RINGTONE_MODE_RINGTONE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_MODE_NOTIFICATION_SOUND:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_MODE_ALARM_SOUND:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending values are cleared only on the immediate path. The permission paths clear
            // them after their callback runs.
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

//==================================================================================================
// Ringtones
//==================================================================================================

    private void setAsRingtone(int position, int ringtoneType) {

        // Checks run in this order: storage, playlist, valid index, not a live stream, and
        // telephony. The telephony check applies only to phone ringtones, so notification and
        // alarm sounds can still be set on devices without a phone. The item, folder and type then
        // go to SetRingtoneService, which reports through local broadcasts.
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
                ),
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast toast = Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            if (!hasTelephony()) {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            Intent updateRingtoneIntent = new Intent(this, SetRingtoneService.class);
            updateRingtoneIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
            updateRingtoneIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            updateRingtoneIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(updateRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three RingtoneManager types, and any other value throws
     * IllegalArgumentException. setAsRingtone calls this for its error toasts, so it must receive
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, never a RINGTONE_MODE value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

//==================================================================================================
// ContextMenu
//==================================================================================================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Without a bound cache service only the share
        // entry can appear. A remote, non-asset item that is not yet cached gets download, stream
        // and player entries. Every other item gets play, pause, stop, rewind and delete entries
        // based on the player state.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The cache service can be null before its connection arrives or after onStop, which
            // is why most entries depend on it.
            boolean hasCache = (audioCacheService != null);

            if (hasCache) {
                if (item != null && item.isRemote() && !item.isAsset() && !audioCacheService.isFileCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing. For example, a queued item shows neither Download
                        // entry, but it can still show Stream.
                        boolean isDownloadable = (audioCacheService != null) ?
                            (
                                cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    cacheStatus != CacheItem.CacheStatus.PLAYING
                            )
                            :
                            false;
                        if (isDownloadable) {
                            // song menu options
                            cacheStatus = audioCacheService.getStatus(item.uri);
                            // Download-and-play is hidden while the item streams, leaving only the
                            // plain download.
                            if (cacheStatus != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        isDownloading = (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    }
                    if (isDownloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so queued, stopped and paused items can still stream.
                    boolean isCacheable = (audioCacheService != null) ?
                        (
                            cacheStatus != CacheItem.CacheStatus.STREAMING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING
                        ) :
                        false;
                    if (isCacheable) {
                        menu.add(MENU_GROUP_STREAM_AUDIO, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is active only when the service holds this playlist and the row is its
                    // current index.
                    boolean isActive =
                        (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            ? playlist.isCurrentIndex(position)
                            : false;

                    if (isActive && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PLAYBACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind apply to the active row. Rewind also needs a player position
                    // above 0. For other rows, rewind is offered when the cache records a position
                    // above 0, the same value playTrack sends as SEEK_TO.
                    if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_PLAYBACK_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_PLAYBACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(MENU_GROUP_PLAYBACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isActive =
                        (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            ? playlist.isCurrentIndex(position)
                            : false;

                    // playlist.state is the copy made by syncPlaylistWithService, so it follows
                    // the player only as of the last sync.
                    AudioService.PlaybackState status = playlist.state;

                    // Play is offered on every row except the one currently playing, including the
                    // active row while it is paused or stopped.
                    if (!isActive || status != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAYBACK_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isActive) {
                        if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PLAYBACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (status != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_PLAYBACK_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_PLAYBACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(MENU_GROUP_PLAYBACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items whose file is in the cache.
                    if (item != null && audioCacheService.isFileCached(item.uri)) {
                        menu.add(MENU_GROUP_CLEAR_CACHE, position, 0, R.string.audio_context_menu_delete);
                    }
                }

            }
            // Share is added for every valid position when enabled, whatever the item's type.
            if (showShareItem) {
                menu.add(MENU_GROUP_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

//==================================================================================================
// Track Info
//==================================================================================================

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared first so a save during the post cannot restart the
        // fetch. The dialog work is posted through the handler, so it runs on the main thread
        // after the current callback returns.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // Null info, or the same object that empty() returns, takes the plain path
                    // with no shoutcast section. Otherwise the title gains two line separators and
                    // the current song title, and the shoutcast text gets five lines: status,
                    // current and unique listeners, peak, maximum and bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String titleText = item.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            titleText += lineSeparator;
                            titleText += lineSeparator;
                            titleText += shoutcastInfo.getSongTitle();
                        }
                        trackInfoTitle = titleText;
                        String status =
                            getString(
                                shoutcastInfo.status != 0
                                    ?
                                    R.string.metadata_status_online
                                    :
                                    R.string.metadata_status_offline
                            );
                        String listeners =
                            getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners
                            );
                        String peakListeners =
                            getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners
                            );
                        String maxListeners =
                            getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners
                            );
                        String bitrate =
                            getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate
                            );
                        trackInfoShoutcast =
                            status + lineSeparator +
                                listeners + lineSeparator +
                                peakListeners + lineSeparator +
                                maxListeners + lineSeparator +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams and for failed asset reads.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast11972.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Null URIs never count as new. Example: after stream "s" fails, isNewBadHtml("s") is false,
     * so onPrepareDialog shows empty info instead of querying "s" again.
     */
    private boolean isNewBadHtml(String html) {
        return (html == null)
            ? false
            : !html.equals(lastBadHtml);
    }

//==================================================================================================
// AndromoActivity Methods
//==================================================================================================

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
            R.string.Podcast11972_activity_title
        );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Setup order matters. The RecyclerView and layout manager are created before any path that
     * calls populateList. Saved state is restored before the playlist load is chosen, because the
     * track-info flags change the max age passed to the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11972_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        // The local flag starts as the saved dialog flag and also becomes true when a metadata
        // fetch was pending. Either one forces a fresh playlist load below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);

            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            // Restoring refreshInProgress lets onCreateOptionsMenu restart the refresh animation
            // after rotation.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is not busy, the load path is chosen here. An expandable playlist is
        // loaded from the saved file, with a max age of one day, or 0 while a track info dialog is
        // being restored. Otherwise the playlist is built directly from the four resource arrays
        // and shown at once.
        if (!Podcast11972_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Podcast11972_track_types,
                R.array.Podcast11972_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMillis = (this.showingTrackInfo || showingTrackInfo) ? 0 : PLAYLIST_CACHE_MAX_AGE_MILLISECS;

                startPlaylistLoad(maxAgeMillis);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast11972/podcast_playlist_31";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                    this,
                    R.array.Podcast11972_track_files,
                    R.array.Podcast11972_track_titles,
                    R.array.Podcast11972_track_descriptions,
                    R.array.Podcast11972_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.MANUAL;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11972_Episode";
                playlist = loaded.build();
                populateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast11972_track_types,
                    R.array.Podcast11972_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            if (Podcast11972_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Both OK and cancel clear showingTrackInfo.
     * Cancelling the progress dialog cancels the fetch task, and removeDialog drops the dialog so
     * the next showDialog creates and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs on every showDialog. For the info dialog it copies the stored strings into the view and
     * hides empty sections. For the progress dialog it starts the fetch that suits the pending
     * item: StreamInfoTask for a live stream, AssetInfoTask for a bundled asset, and MetadataTask
     * for anything else. Each fetch ends by removing the progress dialog and showing the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips the hide branch, because the description is visible
                        // and its scroll restore has been posted.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A pending item restored from saved state restarts its fetch here, because onCreate
            // marks the dialog as showing.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last query failed skips the network entirely and shows empty
                    // shoutcast info.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                if (info == null) {
                                    // remember the failing stream so it is not queried again
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                } else {
                                    showTrackInfo(item, info);
                                }
                            }
                        });
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // An empty metadata title falls back to the playlist item's title. The
                        // other fields are taken as returned, and empty ones hide their sections.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        Podcast11972.this.showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    metadataTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". A null or
                        // empty folder opens "a.mp3" from the asset root.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataRetrieval = new MetadataTask(callback);
                metadataTask = metadataRetrieval;
                metadataRetrieval.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The removal is posted so it runs
            // after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Cancelling with interruption means AsyncTask skips onPostExecute, so a finishing fetch
     * cannot open dialogs on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is either pinned as an action with its icon or removed. The refresh item is
     * kept only when refreshNeeded is set, and a refresh requested before the menu existed is
     * started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only when the service holds this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean playingFromThisPlaylist = false;
            int currentTrackIndex = -1;

            if (playlist != null && audioService != null) {
                playingFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }

            boolean gotoVisible = (playingFromThisPlaylist && currentTrackIndex != -1);

            gotoCurrentTrackItem.setVisible(gotoVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE in the shared preferences file named
     * "com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity". A null or empty message shows no
     * toast, which is how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (prefs != null) {
            editor = prefs.edit();
        }

        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.share: {
                String itemText = "";
                // While the service is active, its now-playing text and current URI are shared,
                // even when it plays another playlist. Example: "Episode 3" with URI u gives the
                // listening_to text for "Episode 3", followed by " u". The text is skipped when it
                // equals the no_track string.
                if (audioService != null && audioService.isActive()) {
                    String trackInfo = audioService.getNowPlayingText();
                    if (
                        (trackInfo != null && trackInfo.length() > 0)
                            &&
                            !trackInfo.equals(getString(R.string.no_track))
                        ) {
                        itemText = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemText = buildShareText(playlist.getCurrentItem());
                }

                // With nothing to share, the app name is used, so the share intent always has
                // text.
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);

                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                handled = false;

                boolean playingFromThisPlaylist = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null) {
                    playingFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }

                if (playingFromThisPlaylist && currentTrackIndex != -1) {
                    // The intent carries only the track index. The playlist itself is published
                    // through the manager's static setter just before the activity starts.
                    intent = new Intent(this, Podcast11972_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast11972_PlaylistManager.setCurrentPlaylist(playlist);
                    Podcast11972.this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before reloading so restoreScrollPosition can
                // return to it once the expanded playlist arrives.
                savePlaylistState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // handled stays false in both shuffle cases, so these items go on to the superclass
            // handler.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // The repeat items count as handled only when a playlist exists. Otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // Only unhandled items reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // -1 means no swatch, and the previous toolbar colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving on every pause keeps the scroll position and player state current even if the
     * activity is killed later.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The framework calls this only when the activity is being recreated for a configuration
     * change, so the flag marks that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is shown. Otherwise the
     * key is left out, and onCreate's default of 0 applies. The pending item is saved so a fetch
     * cut off by recreation starts again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Play hands this playlist to the service and plays its current index. Prev and next use the
     * service when it holds this playlist. Otherwise they move the local current index and redraw
     * the rows. The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
     * toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The opposite of the current order and its message are computed here, with SEQUENTIAL
            // becoming SHUFFLE and any other order becoming SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode =
                (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL;
            String message = (shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode state = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (state) {
                case OFF:
                    state = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(state, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    state = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(state, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    state = Playlist.RepeatMode.OFF;
                    setRepeatMode(state, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 marks items not built
     * there. The ringtone groups check write-settings access before storage access. Download,
     * delete and cancel call the bound cache service directly, or send it an intent when it is not
     * bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        Intent intent;

        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_SET_AS_RINGTONE:
                if (ringtonePermissionPending) {
                    if (canWriteSettings()) {
                        startRingtoneAction(RINGTONE_MODE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MODE_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationPermissionPending) {
                    if (canWriteSettings()) {
                        startRingtoneAction(RINGTONE_MODE_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MODE_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                if (alarmPermissionPending) {
                    if (canWriteSettings()) {
                        startRingtoneAction(RINGTONE_MODE_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MODE_ALARM_SOUND, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE_ITEM:
                if (showShareItem) {
                    intent = null;
                    if (playlist != null) {
                        // getItem receives the row position directly. A null item shows an error
                        // toast instead of sharing.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String itemText = buildShareText(audioItem);

                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        Podcast11972.this.startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_CLEAR_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code gives this episode's play PendingIntent its own
                        // identity. It is handed to the cache service with autoplay set to true.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = pendingPlaybackIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Play and stream both go through playTrack, which lets the service decide from the
            // cache whether to stream.
            case MENU_GROUP_PLAYBACK_PLAY:
            case MENU_GROUP_STREAM_AUDIO: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds. Pressing them on a stale menu therefore does nothing.
            case MENU_GROUP_PLAYBACK_PAUSE: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_PLAYBACK_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewinding the current track seeks the player to 0 and also zeroes the cache size.
            // For any other row only the cache size is zeroed. The list is redrawn only when one
            // of these happened.
            case MENU_GROUP_PLAYBACK_REWIND: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // The item is stored before showDialog, because the dialog's preparation reads
            // pendingTrackItem to start the fetch.
            case MENU_GROUP_SHOW_METADATA_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        Podcast11972.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

//==================================================================================================
// Miscellaneous
//==================================================================================================

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Only the write-settings round trip is handled here. The result code is ignored, and access
     * is checked again with canWriteSettings. When granted, the stored action is replayed, and
     * that replay goes on to check storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingTrackIndex != -1 && pendingRingtoneType != -1) {
                    startRingtoneAction(pendingTrackIndex, pendingRingtoneType);
                }
            } else {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone mode, and the list position comes from pendingRingtoneType.
     * An empty grantResults, as from an interrupted request, does nothing. Pending values are
     * cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_MODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_MODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists the manager's last status decides what happens. EXPANDED triggers a
     * new expand, and SAVED reloads the file with the one-day max age. Other statuses leave the
     * current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast11972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_CACHE_MAX_AGE_MILLISECS);
            }
        }

    }

    /**
     * Negative indexes are ignored. The playlist is published before AdLoader.showThen, whose
     * callback holds the intent that opens the episode screen.
     */
    @Override
    public void onEpisodeClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast11972_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast11972_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showThen(this, new AdLoadCallback(this, intent));
    }

    /**
     * The current index is set on the playlist even when the player is not bound. Starting
     * playback needs both an adapter item and the service. The service is started before being
     * bound with the same intent, so playback keeps running after this activity unbinds.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            // The position recorded by the cache is sent as SEEK_TO. For example, 45000 sends
            // SEEK_TO 45000, while -1 sends no extra and the service uses its default.
            if (audioCacheService != null) {
                // resume from the position remembered by the cache
                int seekTo = audioCacheService.getCacheIndex(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

//==================================================================================================
// Service Binding
//==================================================================================================

    @Override
    public void onStart() {
        // Both binds are asynchronous, and their results arrive in audioConnection and
        // cacheConnection. The cache service is started before binding so it outlives the binding.
        // If it is still bound from before, it is only pointed at its cache files again.
        super.onStart();

        playerPreference = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, (Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE));
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11972_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and nulls the fields, so every start registers exactly one instance of each.
        if (audioCacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast11972.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
            }
        }

        if (audioStateReceiver == null) {
            IntentFilter elapsedIntentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            elapsedIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            elapsedIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            elapsedIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            elapsedIntentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            elapsedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new Podcast11972.AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, elapsedIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast11972.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast11972.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Teardown order matters. The playlist is saved while the manager is idle, and the sync task
     * is cancelled. The adapter drops its cache source before the cache save request and the
     * unbind. Then the receivers are removed and view references are cleared so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast11972_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // The current cache service reference is passed to requestSave while it is still bound.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

//==================================================================================================
// Broadcast Receivers
//==================================================================================================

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
     * Reacts to the manager's results. LOADED and EXPANDED both replace the playlist, apply the
     * default repeat and shuffle modes, sync it with the player, refill the list and refresh the
     * menu. LOADED also saves the playlist, while EXPANDED stops the refresh animation instead.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is decided against the old playlist, before it is replaced. It is
                // false when no service is bound, which also keeps the later setPlaylist call from
                // running without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast11972_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    populateList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                reloadPlaylist();
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast11972_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    populateList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status check. An ERROR_EXPANDING status stops the
            // refresh animation, and other statuses are ignored.
            if (!"com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zalnodor.murottalalquran.quranmp3.Podcast11972.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    }

    /*
     * Receives the broadcasts of AudioCacheService.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the URI belongs to this
         * playlist. LOADED, for either of the two cache files, starts a new sync and redraws.
         * ERROR shows any non-empty message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(
                            Podcast11972.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // notification that a cache file was loaded
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11972_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // download was cancelled
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(
                        Podcast11972.this,
                        message,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * All broadcasts are ignored unless the service holds this playlist, so playback of another
     * playlist never changes this screen. STATE_CHANGED redraws the rows, POSITION_CHANGED moves
     * the seek bar and time label, and ERROR puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistPlaying() == false) {
                return;
            }

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(formatTime(position));
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (text != null) {
                    showTrackTitle(text);
                }
            }

        }
    }

//==================================================================================================
// Cache Synchronisation
//==================================================================================================

    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread to bring the cache service's records in line with the files
         * on storage and with the player. It returns whether any record changed. The service is
         * copied into a local first, so onStop nulling the field mid-run does not change the
         * object being used.
         */
        @Override
        protected Object doInBackground(Object[] array) {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast11972.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageMounted = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadQueueEnabled();
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, items are compared against the empty item
                    // instead of the service's current item.
                    AudioItem currentTrack = (isPlaylistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemPath = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentTrack);
                        if (audioCacheService.hasItem(itemPath)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemPath);
                            // An item marked auto-save loses that mark when storage is missing or
                            // its file is gone. A DOWNLOADED item without the mark gains it if the
                            // file exists, and is reset to NONE if not. Either of these counts as
                            // a change.
                            if (cacheItem.autoSave) {
                                boolean exists = externalStorageMounted
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!exists) {
                                    audioCacheService.setAutoSave(itemPath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean exists = externalStorageMounted
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (exists) {
                                    audioCacheService.setAutoSave(itemPath, true);
                                } else {
                                    audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus newStatus = cacheItem.status;
                            // A queued item starts downloading only when the download queue is
                            // enabled, and only if it is remote and not a live stream.
                            if (autoDownload && newStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if (newStatus == CacheItem.CacheStatus.PLAYING || newStatus == CacheItem.CacheStatus.STREAMING) {
                                if (!isPlaylistPlaying || !isCurrentItem) {
                                    audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other player state the record is
                        // left as it is.
                        if (isPlaylistPlaying && isCurrentItem) {
                            CacheItem.CacheStatus requiredStatus = CacheItem.CacheStatus.NONE;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    requiredStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    requiredStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                requiredStatus = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setStatus(itemPath, requiredStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and play statuses are left
                    // untouched.
                    int audioItemCount = playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemPath = item.uri;
                        if (audioCacheService.hasItem(itemPath)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemPath);
                            if (cacheItem.autoSave) {
                                boolean exists = externalStorageMounted
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!exists) {
                                    audioCacheService.setAutoSave(itemPath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean exists = externalStorageMounted
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (exists) {
                                    audioCacheService.setAutoSave(itemPath, true);
                                } else {
                                    audioCacheService.setStatus(itemPath, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when the sync changed something and was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
