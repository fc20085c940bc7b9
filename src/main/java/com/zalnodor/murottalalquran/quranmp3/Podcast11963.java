/*
 * Shows a list of audio episodes built from resource arrays and drives playback, download caching,
 * ringtone assignment, sharing and track-info dialogs for that list. The activity binds to
 * AudioService and AudioCacheService in onStart and unbinds in onStop. The connection callbacks
 * either adopt the service's Playlist when isSamePlaylist matches or hand the activity's own list
 * to the player, then start a CacheSyncTask. An expandable playlist arrives asynchronously through
 * Podcast11963_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * and an adapter refresh. User actions from onClick, the options menu and the row context menu
 * mostly become Intents sent with startService, while pending fields carry state across permission
 * prompts and dialogs.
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
 * The activity acts as the click listener for the player buttons and as both the episode-click and
 * row-context-menu listener of PlaylistAdapter. refreshAdapter passes this same object for all
 * three roles when it first creates the adapter.
 */
public class Podcast11963 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showDownloadActions = true; // If false, "Download" and "Download and Play" actions are not shown in the context menu
    /**
     * Static, so every instance shares one checker. isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistSource cacheProvider;
    protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
    private String statusText;
   /**
    * Set when a refresh animation is requested before the refresh menu item exists.
    * onCreateOptionsMenu then starts the animation as soon as it finds the item. The value is
    * saved as "StartProgressWhenActionReady" so that a recreated activity still shows the refresh
    * in progress.
    */
   private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. onCreate sets it
     * to true for an expandable playlist, and it is saved and restored as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. It decides whether
     * onRestart reloads or re-expands the list and whether onStop asks the playlist manager to
     * save it.
     */
    private boolean playlistExpandable;
    private int toolbarSwatchColor;
    /**
     * -1 means the theme colour has not been read yet, and onCreate fills it from
     * ActivityUtils.getThemeColor. It is later passed to ActivityUtils.getAppName when the share
     * text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * The list shown in the RecyclerView. It is replaced by the service's own instance when both
     * describe the same playlist, and by the playlist manager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED. The adapter, the audio service and CacheSyncTask all read this reference.
     */
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Each of the four receivers is created and registered in onStart only when the field is null,
     * and is unregistered and nulled in onStop. As a result, each is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The most recently started sync task. onStop cancels the task held here and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The "requested" flag blocks a second bindService call from onStart while the first
     * connection callback is still pending. The "bound" flag is set by the callback. onStop resets
     * both after unbinding.
     */
    private boolean audioCacheBindRequested;
    private boolean audioCacheBound;
   private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When set, track 0 is played once the service connects or the adapter is refreshed, unless
     * pendingAutoPlayTrack names a track first. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2. onSaveInstanceState writes them out
     * and onCreate reads them back, so the dialog's content survives recreation. The scroll offset
     * is reapplied when the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean showingTrackInfo;
    /**
     * The item whose information dialog 3 is fetching. It is saved as the "GettingTrackInfo"
     * parcelable. When onCreate finds it non-null, the saved playlist is loaded with a maximum age
     * of zero.
     */
    AudioItem pendingItem;
    /**
     * The running info task, started from onPrepareDialog for dialog 3. It is cancelled when the
     * progress dialog is cancelled and in onDestroy, and showTrackInfo clears it once a result
     * arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against a live stream's uri in isNewErrorHtml, and saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastErrorHtml;
    /**
     * Ringtone request kind: 1 for ringtone, 2 for notification sound, 3 for alarm, and -1 when
     * nothing is pending. The same number is used as the permission request code, so
     * onRequestPermissionsResult can map the result back to the ringtone type.
     * pendingPermissionTrack holds the track index that goes with it.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Re-read from PodcastPreferences.getDefaultPlayMode on every onStart, so a change made on the
     * preferences screen is picked up on return.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode. Repeated taps on the repeat indicator replace the text of
     * the toast on screen instead of queueing new toasts.
     */
    private Toast toast = null;
    private int placeholderSeekA = -536870913;
    private int placeholderSeekB = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Each flag gates one context-menu action in onContextItemSelected: group 1 (ringtone), group
     * 2 (notification sound), group 3 (alarm) and group 4 (share). shareEnabled also decides
     * whether onCreateItemContextMenu adds the share entry at all.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses whether onCreateOptionsMenu pins the share item to the action bar or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every tick of blinkTimer. It decides whether the current-time text is shown or
     * hidden on the next tick.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to run dialog work there, whichever thread the task callback comes
     * from.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation recorded at the end of onCreate. It stays -1 if no default display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra of the launching intent, with -1 meaning
     * none. It is used once, either when the service connects or in refreshAdapter, whichever
     * comes first with both a playlist and a service present, and is then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection to AudioService. It reconciles the activity's playlist with the one the service
     * holds, starts a cache sync, and then runs any pending auto-play. Nothing here runs until
     * both a playlist and the service exist. For an expandable playlist that is still loading,
     * syncPlaylistWithService does the same reconciliation later.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, and the service object is read through its
            // serviceReference. The null check below covers a serviceReference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three outcomes. If the service holds a non-empty list that is the same playlist,
                // the activity adopts the service's instance so that the current index and state
                // match what is playing. If it holds a different non-empty list, nothing is handed
                // over, so connecting does not replace another playlist's playback. If the service
                // list is null or empty, this activity's playlist is given to the service.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 2 is the same value sent as the PLAYER_TYPE extra in every
                        // play intent from this class. It is set each time this activity hands its
                        // playlist to the service.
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

                // Run from both connection callbacks. The sync started by whichever service
                // connects second sees both the player and the cache, so the row statuses match
                // the playback state.
                startCacheSync();

                // An explicit track from the launching intent takes priority over the generic
                // auto-play of track 0. Both are cleared afterwards, so reconnecting later does
                // not start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Re-runs onPrepareOptionsMenu, so goto_current_track appears as soon as the service
            // is known to be playing this list.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. onStop checks this flag before calling
            // unbindService.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It points the cache at the shared "audio_cache.dat" file,
     * preloads this list's own cache file, gives the adapter the service as its cache source, and
     * starts a sync. onStart repeats the file selection when the service is already bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11963_cache.dat");

            // Reactivates the audio service only when it is already holding this playlist.
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setActive(true);
            }

            // recyclerView is assigned in onCreate, before onStart issues any bind, so it is set
            // by the time this callback runs.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Detaching the cache source keeps the rows from querying a service that is no longer
            // connected. The adapter then shows items without cache status until a new connection
            // sets it again.
            cacheProvider = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Starting from blinkState false, the first tick hides the text and sets the flag, and
            // the second tick shows it again. The text therefore blinks with the timer's period.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the progress bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // A position of -1 is passed to the bar unchanged, but the text shows "0:00"
                    // instead of a formatted -1. Any other position is formatted by
                    // TimeFormatter.formatTime.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The updater reposts itself on the progress bar, so it runs on the UI thread.
                    // It keeps running only while the service reports playing. A pause or stop
                    // ends the loop after one last update.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast11963.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. Android treats
     * PendingIntents whose Intents differ only in extras as the same one, so a distinct
     * requestCode per call keeps play requests for different tracks from collapsing into one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String audioFolder, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, audioFolder), 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager's action prefix, and the given
     * audioFolder as the TITLE extra. It also carries a nested PendingIntent that starts the
     * manager's load intent for Podcast11963_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String audioFolder) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11963_PlaylistManager.getActionPrefix());

        // A null or empty folder leaves the TITLE extra out completely instead of sending an empty
        // string.
        if ((audioFolder != null) && (!audioFolder.isEmpty())) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", audioFolder);
        }

        Intent loadIntent = Podcast11963_PlaylistManager.createLoadIntent(context,
                "Podcast11963_playlist.json");
        // Each nested load PendingIntent gets a fresh code from RequestCodes.next(), so it is not
        // matched to an earlier one with the same action.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share sentence for one item: the title, then the artist, album and date in
     * parentheses, then the uri, all wrapped in the listening_to string. For example, title
     * "Intro", artist "Reader", album "Vol 1" and uri "a.mp3" give "Intro (Reader, Vol 1) a.mp3".
     * An item without a title contributes only its uri, and a null item contributes an empty
     * string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of artist, album or date is
                // non-empty. The first part present has no leading comma. A date on its own, for
                // example, gives "Intro (Mar 3) a.mp3".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted with an
                            // abbreviated month and day, following the device locale through
                            // DateUtils.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
                shareText = title;
            } else {
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, the
     * user either sees a rationale first or is asked directly, and the answer arrives in
     * onRequestPermissionsResult under requestCode. If it is already granted, setAsRingtone runs
     * at once for groups 1 to 3, and the pending values are cleared.
     */
    private void checkRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionGroup = requestCode;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale returns true after an earlier denial that did
            // not tick "don't ask again". In that case the explanation is shown before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the system prompt. Cancel, any other button
                                // and a dismissed dialog all clear the pending values, so a later
                                // permission result or write-settings return has nothing to act
                                // on.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast11963.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Reached only when the permission is already held. pendingPermissionGroup equals
            // requestCode here, since it was set at the top of the method.
            switch (pendingPermissionGroup) {
                case 1:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;

                default: {
                    break;
                }
            }

            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes the age limit
     * as MAX_AGE_MILLISECS. Callers pass one day (86400000 ms) or 0. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. PlaylistManagerReceiver handles the second
     * one by calling expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.action.LOAD", null,
                this, Podcast11963_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11963_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * Called from task callbacks and error paths once the information is ready. It clears
     * currentTask and pendingItem straight away, so instance state no longer records a fetch in
     * progress. The dialog work is posted to mainHandler so that it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3); // progress dialog

                    String shoutcast;
                    // Stream details are added only for a real result, which is anything other
                    // than null or the ShoutcastInfo.empty() instance, compared by identity. When
                    // a song title is present, the dialog title becomes the item title, two line
                    // breaks, then the song title.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lsbreak = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lsbreak + lsbreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline and any other value as online. The
                        // listener, peak, maximum and bitrate lines follow, each on its own line.
                        shoutcast = getString((info.status == 0) ? R.string.metadata_status_offline
                                                                 : R.string.metadata_status_online);
                        shoutcast += lsbreak;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += lsbreak;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lsbreak;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lsbreak;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    // Only the title, the stream details and the description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views. The fields must therefore be set before this call.
                    showDialog(2); // track info dialog
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both the OK and the Cancel buttons. The listeners tell them
     * apart by the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showPermissionRationale(String reason, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(reason)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * True for a non-null uri that differs from lastErrorHtml. onPrepareDialog uses it to choose
     * between fetching live-stream details and showing empty details at once.
     */
    private boolean isNewErrorHtml(String uri) {
        return (uri != null) && (!uri.equals(lastErrorHtml));
    }

    /**
     * Keeps the pending request and, on OK, opens the system "modify system settings" screen for
     * this package with request code 50. onActivityResult resumes the request from there.
     * Cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionGroup = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /********************************************************************************************
     *
     * Brings the audio service in line with a newly loaded playlist, keeping the track that the
     * service is playing selected.
     *
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing until both the service and a new list exist. The service connection
        // callback covers the case where the playlist arrives first.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServiceList = audioService.getPlaylist();

            if (audioServiceList != null) {
                Playlist.getDefaults();

                // When the service's list equals the activity's current playlist, no track
                // matching is done and only the state is copied. Otherwise only the same playlist
                // continues. A different one returns early, so the service keeps its own list and
                // is not given this one.
                if (!audioServiceList.isEqualTo(playlist)) {
                    if (!audioServiceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted when its item matches the
                    // service's current item. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri. For example, if the service plays an
                    // item whose index in the new list is 7, the new list's current index becomes
                    // 7.
                    int matchTrack = audioServiceList.getCurrentIndex();

                    if ((matchTrack == -1) ||
                            (!AudioItem.areSame(audioServiceList.getItem(matchTrack), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            matchTrack = newPlaylist.indexOf(audioItem);

                            if (matchTrack == -1) {
                                matchTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            matchTrack = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(matchTrack)) {
                        newPlaylist.setCurrentIndex(matchTrack);
                    }
                }

                // The service's player state is copied into the list so that the rows and the
                // context menu, which read playlist.state, show playing, paused or stopped
                // correctly.
                newPlaylist.state = audioService.getState();
            }

            // Reached when the service has no list at all, and after matching for the same
            // playlist. In both cases the service then holds the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the repeat mode to the service, to the playlist and to the REPEAT_MODE preference in
     * the shared "SoundBoardActivity" preferences file. commit() writes the preference
     * synchronously. A toast appears only for a non-empty message, so the options-menu items,
     * which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * statusText is saved in the instance state, so the title can be shown again after recreation.
     * The view lookup is cached. playTrack and onStop null the cache, so the next call looks the
     * view up again.
     */
    private void showTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up and caches the time view on first use. Like the title, nothing is shown if the
     * layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A new task is created on every call, because an AsyncTask instance can be executed only
     * once. The field always points to the latest task, which is the one onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Sets the current index first, then takes the item from the adapter. Without a service, only
     * the index changes. With one, the playlist is handed over and a play intent for trackIndex is
     * started. If the cache service has a stored position for the uri (zero or more), it is sent
     * as SEEK_TO so that playback resumes there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex)
                                           : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null) {
                    // A negative value means no stored position, and no SEEK_TO extra is added.
                    // Rewind sets this value to 0 through setCacheSize, so the next play starts
                    // from the beginning.
                    int cacheSize = audioCacheService.getCacheIndex(item.uri);
                    if (cacheSize >= 0) {
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", cacheSize);
                    }
                }

                startService(intent);

                // Dropping the cached view makes showTrackTitle look it up again.
                trackTitleView = null;
                // If the service is not bound yet, for example when play is tapped before
                // onStart's bind completes, this binds with the same play intent. The connection
                // callback then reconciles the playlists.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream. A plain ringtone is refused with the wifi message when hasTelephony() is
     * false, while notification and alarm sounds go ahead either way. The work is left to
     * SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
               AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex)
                                                                    : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException. Every call in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        String typeString;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                typeString = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeString = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                typeString = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeString;
    }

    /**
     * Returns the event name used for analytics.
     */
    private static String eventName() {
        // Produces "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /********************************************************************************************
     *
     * Asks the playlist manager service to expand the playlist. The result arrives as a
     * broadcast handled by PlaylistManagerReceiver.
     *
     */
    private void expandPlaylist() {
        // 1. Create the active playlist.
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast11963_PlaylistManager.class);

        // Builds an empty playlist with the id, modes and detail activity, and gives it to
        // Podcast11963_PlaylistManager.setLastPlaylist before the EXPAND intent is sent. The
        // intent itself carries only resource ids and the file name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // onCreate's non-expandable path uses the same id, so both ways of building the list give
        // it the same identity.
        builder.playlistId = "Podcast11963/podcast_playlist_21";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11963_Episode";
        Playlist playlist = builder.build();
        Podcast11963_PlaylistManager.setLastPlaylist(playlist);

        // 2. Start the PlaylistManager service to expand the playlist.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11963_track_files);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11963_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11963_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11963_track_types);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11963_playlist.json");
        // Asks the manager to also save the expanded list to Podcast11963_playlist.json. For this
        // reason the PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation is stopped by a PLAYLIST_EXPANDED broadcast, by an ERROR broadcast whose
        // status is ERROR_EXPANDING, or by onStop.
        startRefreshAnimation();
    }

    /********************************************************************************************
     *
     * Refreshes the playlist adapter associated with the RecyclerView from the most up-to-date
     * playlist and cache service, and starts a pending auto-play track.
     *
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners, the
        // row layout and whatever cache service is connected, possibly null. Later calls replace
        // only the playlist and, when connected, the cache source.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11963));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // The saved list position is reapplied on every refresh, so a reloaded or re-expanded list
        // opens where the user last was.
        restoreScrollPosition();

        // Auto-play starts only if the service is stopped, or paused on a different playlist. If
        // it is playing anything, or paused on this playlist, the request is dropped without
        // playing. The flags are still cleared, so the request is never retried.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!playingThisPlaylist))) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!playingThisPlaylist))) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Chooses the shuffle mode given to new playlists. It starts from SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode targetMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (targetMode == null) {
            if (playlist != null) {
                targetMode = playlist.shuffleMode;
            } else if (audioService != null) {
                targetMode = audioService.getShuffleMode();
            } else {
                targetMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return targetMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0.
     * savePlaybackState writes that value.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            listIndex = sharedPreferences.getInt("listIndex", listIndex);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /********************************************************************************************
     *
     * Saves the list scroll position and the playlist's player state and current track in the
     * activity preferences.
     *
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example with an empty list. That case is stored as position 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        // Player state and current track are stored only when a playlist exists.
                        // The list position is stored in any case, and commit() writes
                        // synchronously.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so true is
     * returned. From 6.0 on, Settings.System.canWrite gives the user's current choice.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (Settings.System.canWrite(this)));
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager
     * counts as having it. setAsRingtone refuses a plain ringtone when this is false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

    }

    /**
     * Only MEDIA_MOUNTED passes. A read-only mount (MEDIA_MOUNTED_READ_ONLY) or missing storage
     * makes ringtone setting fail with the no-external-storage toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /********************************************************************************************
     *
     * Starts the refresh animation if we have an options menu item; or sets a flag
     * (refreshing) that is used in onCreateOptionsMenu() to cause the animation to be started as
     * soon as the item is created.
     *
     */
    private void startRefreshAnimation() {
       // The pending flag is set only when there is no menu item to animate yet. With an item, the
       // animation starts at once and the flag stays false.
       refreshing = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /********************************************************************************************
     *
     * Stops the refresh animation and clears the refreshing flag (which is used to start the
     * icon animation in onCreateOptionsMenu()).
     *
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /********************************************************************************************
     *
     * Asks the playlist manager service to save the playlist.
     *
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.action.SAVE", null,
                this, Podcast11963_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11963_playlist.json");
        // The SAVE intent carries only the file name. The list to save is handed over through
        // setLastPlaylist, so this call must come before startService.
        Podcast11963_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int itemIndex) {
        // A negative index, such as a click resolved to no row, is ignored.
        if (itemIndex < 0) {
            return;
        }

        // Opens the episode detail screen for the clicked index, with CLEAR_TOP so that an
        // existing detail instance is reused. The playlist goes through setLastPlaylist because
        // the intent carries only TRACK_INDEX. The intent is given to AdLoader.showThen through an
        // AdLoadCallback instead of being started here.
        final Intent detailIntent = new Intent(this, Podcast11963_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", itemIndex);
        Podcast11963_PlaylistManager.setLastPlaylist(playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, detailIntent));
    }

    /********************************************************************************************
     *
     * Inflate the context menu when the user performs a long-tap/click-hold on a playlist item.
     * The group ID of each entry identifies the action; the item ID carries the track index.
     *
     * @param menu         Context menu.
     * @param itemPosition Index of selected item in the adapter.
     *
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                AudioItem item = playlist.getItem(itemPosition);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Without a connected cache service, the menu gets only its header and, when
                // enabled, the share entry.
                if (audioCacheService != null) {
                    // The first branch covers remote items that are not cached and need the
                    // network: download, cancel, stream and player controls. The else branch
                    // covers local or cached items, with play controls and delete.
                    if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) &&
                            (!audioCacheService.isFileCached(item.uri))) {
                        if (showDownloadActions) {
                            CacheItem.CacheStatus status;
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. "Download and play" also excludes STREAMING.
                            // An item with status NONE gets both entries, while a STREAMING item
                            // gets only "Download".
                            boolean canDownload = (audioCacheService != null)
                                    && ((status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING);

                            if (canDownload) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                                }

                                menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel is offered only while a download is in progress.
                        if ((audioCacheService != null) &&
                                (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                            menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                        }

                        CacheItem.CacheStatus streamStatus;
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing. A QUEUED or NONE item can be streamed.
                        boolean canStream = (audioCacheService != null)
                                && ((streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING)
                                && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                                && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                                && (streamStatus != CacheItem.CacheStatus.PLAYING);

                        if (canStream) {
                            menu.add(14, itemPosition, 0, R.string.audio_context_menu_stream);
                        }

                        // The row counts as playing only when the service holds this same playlist
                        // and the row is its current index.
                        boolean playingThisItem =
                                (((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                                        (playlist.isCurrentIndex(itemPosition)));

                        if (playingThisItem && (audioService.isPlaying())) {
                            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop appears for the current row while it is playing or paused, and
                        // rewind appears only once playback has moved past position 0. For other
                        // rows, rewind appears when a stored resume position above 0 exists, which
                        // playTrack would otherwise send as SEEK_TO.
                        if (playingThisItem &&
                                ((audioService.isPlaying()) || (audioService.isPaused()))) {
                            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);

                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                            menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean playingThisItem =
                                (((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                                        (playlist.isCurrentIndex(itemPosition)));

                        // Uses the playlist's copy of the player state, which
                        // syncPlaylistWithService fills from the service, instead of asking the
                        // service.
                        AudioService.PlaybackState playerState = playlist.state;

                        // Play is offered unless this row is current and Playing. Pause is offered
                        // for Playing or Preparing, and Stop for any state except Stopped. A
                        // paused current row, for example, gets Play and Stop.
                        if ((!playingThisItem) || (playerState != AudioService.PlaybackState.Playing)) {
                            menu.add(15, itemPosition, 0, R.string.audio_context_menu_play);
                        }

                        if (playingThisItem) {
                            if ((playerState == AudioService.PlaybackState.Playing) ||
                                    (playerState == AudioService.PlaybackState.Preparing)) {
                                menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                            }

                            if (playerState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
                            }

                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                            menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }

                        // Delete appears only when the cache service has the file stored for this
                        // uri.
                        if ((item != null) && (audioCacheService.isFileCached(item.uri))) {
                            menu.add(19, itemPosition, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Share is added for every valid row, whatever the cache and player state.
                if (shareEnabled) {
                    menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /********************************************************************************************
     *
     * Returns the activity title used for analytics.
     *
     * @return The default title.
     *
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11963_activity_title);
    }

    /********************************************************************************************
     *
     * Returns the activity type used for analytics.
     *
     * @return The type.
     *
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /********************************************************************************************
     *
     * Returns a flag indicating whether the system window color will be changed when the toolbar
     * swatch is ready.
     *
     * @return True to allow the window color to be changed; false to prevent it.
     *
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /********************************************************************************************
     *
     * Returns the fully-qualified class names of the parent activities of this activity.
     *
     * @return The class name(s).
     *
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /********************************************************************************************
     *
     * Indicates whether this is a detail activity.
     *
     * @return True if this is a detail activity; false if not.
     *
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /********************************************************************************************
     *
     * Indicates if parent activities are reachable through the Up button.
     *
     * @return True if parent activities are reachable; false if not.
     *
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    /********************************************************************************************
     *
     * Indicates whether a toolbar may be shown on this activity.
     *
     * @return Returns true if a toolbar is permitted; false if not.
     *
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /********************************************************************************************
     *
     * Called when an activity we have started returns. When the write-settings screen returns
     * and settings may now be written, the pending ringtone request goes on with
     * checkRingtonePermission().
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used in requestWriteSettingsPermission. If settings can now be
        // written and a request is pending, the storage permission check follows. If not, the
        // request is dropped.
        if (requestCode == 50) { // write-settings screen
            if (canWriteSettings()) {
                // Both values must be set. A request cleared by the rationale dialog's Cancel
                // button does not resume here.
                if ((pendingPermissionGroup != -1) &&
                        (pendingPermissionTrack != -1)) {
                    checkRingtonePermission(pendingPermissionGroup, pendingPermissionTrack);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /********************************************************************************************
     *
     * Called when one of the player controls is clicked.
     *
     * @param view The view being clicked.
     *
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play hands the playlist to the service and starts playback at the playlist's current
        // index, or at 0 when there is no playlist. Pause and stop only send the matching action
        // intent. Nothing happens while the service is unbound.
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track. Otherwise
            // only the local current index moves and the rows redraw, without starting playback.
            // With no playlist at all, an error toast is shown.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                // Refresh the adapter to show the new current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Same rule as previous, with a MANUAL advance reason given to the local list.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode. Without a playlist the mode counts as OFF, so the tap stores
            // ONE_TRACK in the service and the preferences.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF: {
                    String toastMessage = getString(R.string.repeating_current_song);
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                }

                case ONE_TRACK: {
                    String toastMessage = getString(R.string.repeating_all_songs);
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                }

                case ALL_TRACKS: {
                    String toastMessage = getString(R.string.repeat_is_off);
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * True when the service's list is the same playlist as the one shown. AudioServiceReceiver
     * uses it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /********************************************************************************************
     *
     * Handle the selection of an item in the context menu of a playlist item. The group ID
     * identifies the action and the item ID carries the track index (-1 if there is none).
     *
     * @param item The menu item that was selected.
     * @return true if handled.
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries are added with the row index as their item ID. An ID of -1 means no row,
        // and such a selection goes straight to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent;

            switch (groupId) {
                // Only remote, non-live items can be downloaded. The item's title is passed as the
                // folder argument, so it becomes the TITLE extra of the play intent. The
                // PendingIntent goes to the bound cache service, or, when none is bound, inside a
                // DOWNLOAD intent with AUTOPLAY true.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) &&
                                (audioItem.isRemote()) &&
                                (!audioItem.type.isLiveStream())) {
                            String audioFolder = audioItem.title;
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioFolder, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Plain download without playback. The bound service is called directly, and
                // otherwise the DOWNLOAD intent is sent with AUTOPLAY false.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) &&
                                (audioItem.isRemote()) &&
                                (!audioItem.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service. Without it the selection does nothing.
                case 13: { // cancel download
                    if ((playlist != null) &&
                            (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                // Stream and play both go through playTrack, so a stored resume position applies
                // to both.
                case 14: // stream
                case 15: { // play
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: { // pause
                    // Checked again at selection time. If the service has moved to another track
                    // or playlist since the menu was built, no pause intent is sent.
                    boolean playingThisItem =
                            (((audioService != null) && (playlist != null) &&
                                    (playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                                    (playlist.isCurrentIndex(trackIndex)));

                    if (playingThisItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // stop
                    boolean playingThisItem =
                            (((audioService != null) && (playlist != null) &&
                                    (playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                                    (playlist.isCurrentIndex(trackIndex)));

                    if (playingThisItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the current row, playback seeks to 0 and the stored resume position is
                // zeroed. For any other row, only the stored position is zeroed. The rows redraw
                // only when one of these happened.
                case 18: { // rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThisItem = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(trackIndex)));

                        if (playingThisItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            }

                            playingThisItem = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            playingThisItem = true;
                        }

                        if (playingThisItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19: { // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // The group number also serves as the permission request code. When system
                // settings can be written, the storage permission is checked next. Otherwise the
                // write-settings screen comes first, and onActivityResult continues the request.
                case 1: { // use as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2: { // use as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3: { // use as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }

                case 4: { // share
                    if (shareEnabled) {
                        intent = null;
                        String shareText;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                // buildShareText wraps the text in the listening_to string. If the
                                // result is empty, a sentence naming the app is shared instead.
                                String shareTemplate = buildShareText(audioItem);

                                if (shareTemplate.length() != 0) {
                                    shareText = shareTemplate;
                                } else {
                                    shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the item and shows the progress dialog. onPrepareDialog for dialog 3 then
                // starts the fetch that fills the info dialog.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Unknown groups go to the superclass, so menu entries added by the base class
                // still work.
                default: {
                    return (super.onContextItemSelected(item));
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /********************************************************************************************
     *
     * Called when the activity is first created. It initializes the activity's UI.
     *
     * @param savedInstanceState Saved activity instance state.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed by onStart to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11963_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        boolean isGettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, using the same keys. A non-null pendingItem
        // means the information fetch was interrupted by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastErrorHtml = savedInstanceState.getString("LastBad7Html");
                pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
                isGettingTrackInfo = (pendingItem != null);
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the saved title again, which may be an error message from the audio service.
            if (statusText != null) {
                showTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on a fresh start. After recreation the saved state applies, so a rotation does
        // not start playback again.
        if ((intent != null) && (savedInstanceState == null)) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is still loading or expanding from before recreation, no new request is
        // made. Only the flags and the refresh animation are restored, and the manager's broadcast
        // delivers the list.
        boolean isExpanding = Podcast11963_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpanding) {
          // An expandable list is loaded from the saved file, and PlaylistManagerReceiver expands
          // it if loading fails. Any other list is built directly from the resource arrays and
          // shown at once.
          playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11963_track_types, R.array.Podcast11963_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Accept a saved playlist up to one day old unless track info is being restored.
                long maxAge = ((!showingTrackInfo) && (!isGettingTrackInfo)) ? 86400000L
                                                                             : 0L;
                // The load answer arrives by broadcast, so the list stays empty until
                // PlaylistManagerReceiver handles PLAYLIST_LOADED.
                loadPlaylist(maxAge);
            } else {
                // Built synchronously with the same id and modes as expandPlaylist. refreshAdapter
                // then fills the list before the audio service connects.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Podcast11963/podcast_playlist_21";

                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Podcast11963_track_files,
                        R.array.Podcast11963_track_titles,
                        R.array.Podcast11963_track_descriptions,
                        R.array.Podcast11963_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11963_Episode";

                this.playlist = tracksBuilder.build();

                refreshAdapter();
            }
        } else {
            // After recreation these flags were already restored from the saved state. They are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11963_track_types, R.array.Podcast11963_track_files);
                needsRefresh = playlistExpandable;
            }

            // The animation is shown only for an expansion in progress, not for a plain load.
            if ((Podcast11963_PlaylistManager.isExpanding(this))) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember initial rotation state.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation time. It is left at -1 when no default display is
        // returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /********************************************************************************************
     *
     * Creates a dialog for display by the activity. Dialog 2 shows the track info, dialog 3 the
     * progress while the track info is being fetched.
     *
     * @param id Dialog ID.
     * @return   Returns the dialog.
     *
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case 3: {
                // Indeterminate progress dialog shown while the track information is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and clears pendingItem, so the fetch is
                // neither finished nor restored after recreation. removeDialog discards the
                // dialog, so the next showDialog(3) builds a fresh one and runs onPrepareDialog
                // again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            case 2: {
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag.
                                // onSaveInstanceState then stops saving the scroll offset, and
                                // onPrepareDialog stops refilling it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /********************************************************************************************
     *
     * Create the action bar/options menu for this activity.
     *
     * @param menu Options menu.
     * @return True if menu created; false if not.
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the action bar with a black share icon.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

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

        // The refresh item is kept only when needsRefresh is set. Keeping a reference lets
        // startRefreshAnimation expand its action view, and a refresh requested before the menu
        // existed starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument overload, which also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout when the base class reports a delayed ad
        // load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /********************************************************************************************
     *
     * Called when the activity is being destroyed. We cancel the track info task and clear the
     * pending item.
     *
     */
    @Override
    public void onDestroy() {
        // Cancels a running info fetch, so its callback does not try to show a dialog for a
        // destroyed activity. Unbinding from the services already happened in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /********************************************************************************************
     *
     * Called when the user taps a menu item.
     *
     * @param item Menu item.
     * @return     True if item handled, false if not.
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = true;
        final Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // The repeat items pass a null message, so they change the mode without a toast.
            // Without a playlist they count as unhandled and go to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                } else {
                    selectionHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                } else {
                    selectionHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastMessage = null;
                    setRepeatMode(repeatMode, toastMessage);
                } else {
                    selectionHandled = false;
                }
                break;
            }

            // The shuffle items are left to the superclass.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                selectionHandled = false;
                break;
            }

            // Saves the list position and player state first, then expands the playlist again from
            // resources. PLAYLIST_EXPANDED brings the new list.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                boolean scrolled = false;
                // Opens the detail screen for the current track only when the service holds this
                // same playlist and a current index exists. Otherwise a toast says there is no
                // current track. onPrepareOptionsMenu uses the same test to show or hide the item.
                if ((playlist != null) && (audioService != null)) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playingTrackId = playlist.getCurrentIndex();

                    if ((playingThisPlaylist) &&
                            (playingTrackId != -1)) {
                        intent = new Intent(this, Podcast11963_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingTrackId);
                        Podcast11963_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(intent);
                        scrolled = true;
                    }
                }

                if (!scrolled) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.share: {
                String shareText = "";

                // While the service is active, its now-playing text and the uri of its current
                // item are shared. Otherwise the playlist's current item is described through
                // buildShareText, and an empty result falls back to a sentence naming the app.
                if ((audioService != null) && (audioService.isActive())) {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0)) {
                        // The service's "no track" placeholder is not shared as if it were a
                        // title.
                        if (!status.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, status);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            default: {
                selectionHandled = false;
                break;
            }
        }

        // The superclass sees only items this switch did not handle.
        return ((selectionHandled) || (super.onOptionsItemSelected(item)));
    }


    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshAdapter and
        // restoreScrollPosition can reuse them.
        savePlaybackState();
        retainingConfig = false;
    }


    /********************************************************************************************
     *
     * Fills the track info dialog, or starts fetching the track info for the progress dialog.
     * Called each time the dialog is shown.
     *
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled on every show while showingTrackInfo is set. Each optional section
        // (artist, album, year, stream details, description) is shown with its heading and divider
        // when its text is non-empty, and set to GONE otherwise. An empty title shows the
        // track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String textString = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(textString);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog's views
                                // are laid out. An immediate scroll would have no content height
                                // to move through.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For a live stream with a new uri, stream details are fetched with StreamInfoTask. A
            // repeated uri shows empty details at once. Bundled assets are read by AssetInfoTask
            // and other files by MetadataTask. The callback for non-live items ignores the task's
            // result and shows the item with no stream details.
            final AudioItem item = pendingItem;

            if (item != null) {
                boolean isLiveStream = item.type.isLiveStream();

                if (isLiveStream) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo result) {
                            showTrackInfo(item, null);
                        }
                    };

                    boolean isAsset = item.isAsset();

                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        currentTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name.
                            // Folder "audio" and uri "01.mp3" give "audio/01.mp3".
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            // AssetManager.openFd throws when the asset is missing or stored
                            // compressed. The catch block then shows the dialog without metadata
                            // instead of failing.
                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(infoCallback);
                        currentTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, for example after a cancel, the progress dialog is
                // removed. The removal is posted so that it happens after the current showDialog
                // call has finished.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track only when the service holds this playlist and it has a current
        // index. supportInvalidateOptionsMenu calls from the connection and the playlist receiver
        // re-run this check.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackId = playlist.getCurrentIndex();

                if ((playingThisPlaylist) &&
                        (playingTrackId != -1)) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /********************************************************************************************
     *
     * Callback invoked when a permissions request is complete.
     *
     * @param requestCode   Code identifying the request.
     * @param permissions   List of permissions.
     * @param grantResults  Permission results.
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone groups used in checkRingtonePermission. On a
        // grant, the matching ringtone type is set for pendingPermissionTrack. A denial or an
        // empty result array, which a cancelled request produces, does nothing.
        switch (requestCode) {
            case 1: {
                boolean granted = ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));

                if (granted) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                boolean granted = ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));

                if (granted) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                boolean granted = ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED));

                if (granted) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    /********************************************************************************************
     *
     * Called when the activity is restarted. An expandable playlist is expanded again or
     * reloaded, depending on the playlist manager's last status.
     *
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list only: a manager status of EXPANDED re-expands from resources, and
        // SAVED reloads the file with a one-day limit. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11963_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that a configuration change is retaining this instance. onPause clears the flag
        // again.
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /********************************************************************************************
     *
     * Saves the track info and refresh state so that they can be restored in onCreate().
     *
     * @param outState Object for saving state info.
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is in progress. A missing key restores pendingItem as null, so
        // onCreate does not treat the restart as an interrupted fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown. Otherwise the
        // last stored offset is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /********************************************************************************************
     *
     * Called when the activity is starting. Binds to the audio and audio cache services and
     * registers the broadcast receivers.
     *
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferences screen may have changed the default play mode while this activity was
        // stopped.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started, so BIND_AUTO_CREATE keeps it alive only as
        // long as it has bindings or was started elsewhere, for example by a play intent.
        if ((!audioServiceBound) && (!audioServiceBindRequested)) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. As a started service it keeps running after
        // onStop unbinds, so downloads in progress can continue. BIND_IMPORTANT gives it this
        // activity's priority while bound.
        if ((!audioCacheBound) && (!audioCacheBindRequested)) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((audioCacheBound) && (audioCacheService != null)) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11963_cache.dat");
        }

        // All four receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // inside this app's process reach them.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /********************************************************************************************
     *
     * Saves the playlist, cancels the cache sync task, unbinds from the services and
     * unregisters the broadcast receivers.
     *
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable list is saved, and only when the manager is not already saving or
        // expanding. This avoids starting a second write while one is in progress.
        if (((playlistExpandable) && (!Podcast11963_PlaylistManager.isSavingOrExpanding(this)))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter is detached from the cache service before the unbind, so no row queries a
        // service this activity has just released.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // Called while audioCacheService is still set, since the unbind below clears it.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Cached views are dropped and looked up again on next use. stopRefreshAnimation also
        // clears the refreshing flag.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /********************************************************************************************
     *
     * Called when the toolbar swatch is ready.
     *
     * @param swatchColor Swatch color; -1 if not available.
     * @param drawableID  The resource ID that was used to request the swatch.
     *
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int drawableID) {
        // A swatch colour of -1 means none is available, and the previous colour is kept.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /********************************************************************************************
     *
     * Sets the activity's content view from the layout resource.
     *
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /********************************************************************************************
     *
     * Updates the playlist state and UI when the PlaylistManager broadcasts one of its events.
     *
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        /****************************************************************************************
         *
         * Takes over a loaded or expanded playlist, and refreshes the UI.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         *
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced. A service with no list
                // at all also counts, so it receives the new list below.
                boolean playingThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Each loaded list starts with repeat OFF and the default shuffle mode, whatever
                // the saved file contained.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast11963_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled first, so the current index and state are copied
                    // before the adapter redraws. The list is then saved again with those values.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the menu, since the current track may have changed.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, because the expand
                // request already asked the manager to save. The refresh animation ends in every
                // case.
                boolean playingThisPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast11963_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the menu, since the current track may have changed.
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11963.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text is turned back into a PlaylistStatus with valueOf, which throws
                // IllegalArgumentException for a name the enum does not have. Only ERROR_EXPANDING
                // changes the screen, by stopping the animation.
                status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /********************************************************************************************
     *
     * Handles broadcasts from the AudioCacheService when it has started/finished downloading,
     * etc.
     *
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        /****************************************************************************************
         *
         * Handles broadcasts from the AudioCacheService. It updates the UI when changes in
         * caching state are reported.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         *
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any change of cache status redraws every row, so download, stream and play labels
            // stay current.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)
                       && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                // The toast appears only when the deleted uri belongs to this playlist, not for
                // deletions made from other lists that share the cache.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (playlist != null) &&
                        (playlist.indexOfUri(fromUri) != -1)) {
                    Toast.makeText(Podcast11963.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");

                // Either of the two cache files finishing loading starts a new sync, because cache
                // entries read after the last sync may not match the files on storage or the
                // player.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11963_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                // Cache errors with a non-empty message are shown as a long toast.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast11963.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /********************************************************************************************
     *
     * Handles broadcasts from the AudioService. This lets us update the UI as the playback
     * state changes.
     *
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        /****************************************************************************************
         *
         * Handles broadcasts from the AudioService while it is playing this playlist.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         *
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so this screen reacts only
            // to its own tracks.
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (!playingThisPlaylist) {
                return;
            }

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

                // A state change redraws all rows, so the playing, paused or stopped markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // The AudioService was unable to play the file it was assigned.
                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                // The error text replaces the track title and becomes statusText, so it is saved
                // and shown again after recreation.
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**********************************************************************************************
     *
     * Brings the cache status of the playlist's items in line with the files on storage and the
     * player state. Runs on a separate thread to keep the UI from blocking.
     *
     */
    final class CacheSyncTask
            extends AsyncTask {

        public CacheSyncTask() {
        }

        /******************************************************************************************
         *
         * Background task that runs on a separate thread, so the UI is not blocked.
         *
         * @params params Task parameters.
         * @return Returns true if any cache status was changed.
         *
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The result is a boxed Boolean, which onPostExecute unboxes.
            Boolean dirty = false;
            // Local copies, so onStop() clearing the service or a broadcast swapping the playlist
            // does not affect this pass.
            final AudioCacheService audioCacheService = Podcast11963.this.audioCacheService;
            final Playlist playlist = Podcast11963.this.playlist;

            if ((playlist != null) && (audioCacheService != null)) {
                // Storage availability and the download-queue setting are read once per pass and
                // apply to every item.
                boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
                boolean allowDownloadsWhenAutosizingCache = StorageUtils.isDownloadQueueEnabled();

                // With a connected player, the pass also sets PLAYING, STREAMING and PAUSED
                // statuses to match playback. Without one, only saved files are checked against
                // storage.
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands for the
                    // playing item, so no row counts as current.
                    AudioItem playingItem = ((playingThisPlaylist) ? audioService.getCurrentItem()
                                                                   : AudioItem.empty());

                    for (int i = 0, count = playlist.size();
                         ((i < count) && (!(isCancelled()))); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(playingItem);

                            if (audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);

                                // Auto-saved items lose auto-save when storage is unavailable or
                                // their file is gone. A DOWNLOADED item without auto-save gains it
                                // when its file exists, or drops to NONE when the file is gone. A
                                // file deleted outside the app therefore turns its row back into a
                                // downloadable one.
                                if (cacheItem.autoSave) {
                                    if (!externalStorageAvailable) {
                                        audioCacheService.setAutoSave(audioUri, false);
                                        dirty = true;
                                    } else {
                                        String cacheFilename = cacheItem.fileName;
                                        boolean exists = false;

                                        if (externalStorageAvailable) {
                                            exists = ((audioCacheService != null) && (cacheFilename != null) && (cacheFilename.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheFilename)).exists()));
                                        }

                                        if (!exists) {
                                            audioCacheService.setAutoSave(audioUri, false);
                                            dirty = true;
                                        }
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    String fileLocation = cacheItem.fileName;
                                    boolean exists = false;
                                    if (externalStorageAvailable) {
                                        exists = ((audioCacheService != null) && (fileLocation != null) && (fileLocation.length() > 0) &&
                                                (new File(audioCacheService.getFilePath(fileLocation)).exists()));
                                    }

                                    if (exists) {
                                        audioCacheService.setAutoSave(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued items are restarted only when the download queue setting
                                // allows it, and only for remote, non-live items.
                                if ((allowDownloadsWhenAutosizingCache) && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if ((audioItem.isRemote()) &&
                                            (!audioItem.type.isLiveStream())) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    if ((!playingThisPlaylist) || (!isCurrentTrack)) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING while
                            // streaming, PLAYING for other playback, PAUSED while paused. Any
                            // other player state skips the item without marking the pass dirty.
                            if ((playingThisPlaylist) && (isCurrentTrack)) {
                                if (audioService.isPlaying()) {
                                    if ((audioService.isStreaming())) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }

                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only storage is checked. An auto-saved file still present
                    // and any status other than DOWNLOADED leave the item untouched, and every
                    // other case marks the pass dirty.
                    for (int i = 0, count = playlist.size();
                         ((i < count) && (!(isCancelled()))); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String audioUri = audioItem.uri;

                            if (audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.autoSave) {
                                    if (!externalStorageAvailable) {
                                        audioCacheService.setAutoSave(audioUri, false);
                                    } else {
                                        String cacheFilename = cacheItem.fileName;
                                        boolean exists = false;

                                        if (externalStorageAvailable) {
                                            exists = ((audioCacheService != null) && (cacheFilename != null) && (cacheFilename.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheFilename)).exists()));
                                        }

                                        if (!exists) {
                                            audioCacheService.setAutoSave(audioUri, false);
                                        } else {
                                            continue;
                                        }
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    String fileLocation = cacheItem.fileName;
                                    boolean exists = false;

                                    if (externalStorageAvailable) {
                                        exists = ((audioCacheService != null) && (fileLocation != null) && (fileLocation.length() > 0) &&
                                                (new File(audioCacheService.getFilePath(fileLocation)).exists()));
                                    }

                                    if (exists) {
                                        audioCacheService.setAutoSave(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        /******************************************************************************************
         *
         * Runs on the UI thread; refreshes the list if any cache status was changed.
         *
         * @params result Result from doInBackground().
         *
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean dirty = (Boolean) result;

            // A cancelled task does not redraw, which covers a task that onStop cancelled while
            // the screen was going away.
            if ((!(isCancelled())) && (dirty)) {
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
