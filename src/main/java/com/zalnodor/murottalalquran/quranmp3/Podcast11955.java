/*
 * An activity that lists podcast episodes from a Playlist and controls playback and downloads
 * through two bound services: AudioService for playback and AudioCacheService for downloads. In
 * onCreate the playlist is either built in memory from resource arrays or requested from the
 * Podcast11955_PlaylistManager service. That service's local broadcasts later deliver the loaded
 * or expanded playlist back through its static setLastPlaylist/getLastPlaylist slot. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves the playlist and
 * releases all of them. Each track's context menu stores the action as a group id and the track
 * position as the item id, and onContextItemSelected decodes both. After each service bind or
 * cache-file load, a CacheSyncTask brings per-track cache states in line with the files on disk
 * and with the player.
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
 * This activity displays the list of episodes.
 */
public class Podcast11955 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, an existing PendingIntent
     * whose intent matches (extras are not compared) and whose request code is the same would be
     * returned with its old extras. Passing a fresh request code for each call therefore keeps
     * each track index and title separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, Podcast11955.buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Opens the episode screen for the clicked track.
     *
     * @param i the position of the track that was clicked
     */
    @Override
    public void onEpisodeClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from an item that is no longer
        // bound, are dropped so that no episode screen opens for an invalid index.
        if(i<0)
            return;
        Intent intent = new Intent(this, Podcast11955_Episode.class);
        // CLEAR_TOP reuses an episode screen that is already on the back stack and removes the
        // screens above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);
        // The playlist object is placed in the manager's static slot before the launch, so the
        // episode screen can get this exact instance, with its current index and state, instead of
        // loading the file again.
        Podcast11955_PlaylistManager.setLastPlaylist(playlist);
        // The episode screen is not started directly. The intent is wrapped in an AdLoadCallback
        // and handed to AdLoader.showThen, which runs the ad step first. The goto-current-track
        // menu item, by contrast, calls startActivity itself.
        AdLoader.showThen(this, new AdLoadCallback(this, intent));
    }

    /**
     * Fills in the context menu for a track.
     *
     * @param menu     the menu to fill in
     * @param position the position of the track
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-track menu. The group id encodes the action (11 download and play, 12
        // download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
        // delete, 4 share) and the item id carries the position. onContextItemSelected reverses
        // this mapping, so a number changed here must be changed there as well.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // Items without an AudioItem still get a menu, but with a generic header taken from
            // resources.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // While the cache service is not bound, the menu offers no play, download or delete
            // actions at all. Only the share entry below can appear.
            if (cacheService != null) {
                // Starts as true and is cleared in each branch unless the player is bound, is on
                // this same playlist, and this position is that playlist's current index.
                boolean isCurrentTrack = true;
                // This branch handles remote items that are neither local files nor already in the
                // cache. Everything else, including items whose AudioItem is null, goes to the
                // local or cached branch below.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !cacheService.isFileCached(audioItem.uri)) {
                    // Remote item that has not been downloaded
                    if (showCacheActions) {
                        CacheItem.CacheStatus state;
                        // Download is offered only when the cache entry is not queued,
                        // downloading, downloaded or playing. For example, an entry that is
                        // STREAMING passes this check and gets Download, but the next check
                        // withholds Download and Play, because the track is already playing as a
                        // stream.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && state != CacheItem.CacheStatus.DOWNLOADING
                                && state != CacheItem.CacheStatus.DOWNLOADED
                                && state != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the cache reports DOWNLOADING, so a queued entry
                    // shows neither Cancel nor Download.
                    boolean downloading = cacheService != null
                            && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamState;
                    // Stream is withheld while the entry is already streaming, downloading,
                    // downloaded or playing. A queued or stopped entry can still be streamed.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The short-circuit means isCurrentTrack stays true only when audioService is
                    // non-null, and the service calls that follow depend on this.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // For remote tracks, Pause and Stop are driven by the live service state
                    // (isPlaying, isPaused), not by the playlist's stored state field.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind is offered only when the player has moved past zero. A position
                        // of 0 or the -1 stopped marker hides it.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getCacheIndex(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch handles local, asset or already-cached items. It uses the same
                    // current-track test as the remote branch.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // Reads the state copied into the playlist by syncPlayerPlaylist, so it can
                    // only be as fresh as the last time that copy was made.
                    AudioService.PlaybackState playerState = playlist.state;
                    // Play is shown for any other track, and for the current one unless it is
                    // playing. So a paused, preparing or stopped current track still offers Play.
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered while Preparing as well as Playing, so a track that is
                        // still buffering can be held before it starts.
                        if (playerState == AudioService.PlaybackState.Playing
                                || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is shown for any state except Stopped, including Paused and
                        // Preparing.
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getCacheIndex(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached copy exists. A bundled or local file never
                    // offers it.
                    if (audioItem != null && cacheService.isFileCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid position, even when the cache service is not bound,
            // because it needs only the track text.
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is one, and the manager's action prefix. It also carries a
     * PendingIntent built from the manager's load intent for the same playlist file, which gives
     * the service a way to start a playlist load.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent nowPlayingIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        nowPlayingIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        nowPlayingIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            nowPlayingIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        nowPlayingIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11955_PlaylistManager.getActionPrefix());
        // A null or empty title is left out, so the extra is absent and not blank.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            nowPlayingIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast11955_PlaylistManager.createLoadIntent(context, Podcast11955.PLAYLIST_FILE_NAME);
        // Each load PendingIntent gets its own request code from RequestCodes.next(), so separate
        // play intents do not share or overwrite one pending load intent.
        nowPlayingIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return nowPlayingIntent;
    }

    /**
     * Builds the share text as "title (album, artist, date) uri" and then wraps it in the
     * listening_to format. For a title "Al-Fatihah", album "Juz 1", no artist and a year value,
     * the text becomes "Al-Fatihah (Juz 1, <formatted date>) <uri>". An untitled item gives just
     * its URI, and a null item gives an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed by DateParser and formatted as an
                            // abbreviated date in the device's locale. The same formatting repeats
                            // in each branch so the separators stay correct.
                            Date date = DateParser.parse(year);
                            listeningTo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            listeningTo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        listeningTo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    listeningTo += ")";
                }
                // The title is non-empty on this path, so the check always holds and a single
                // space always separates the text from the URI.
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }
                listeningTo += item.uri;
            } else {
                // Untitled items fall back to the URI alone. When the URI is also null or empty,
                // the argument stays empty.
                listeningTo = "";
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // The listening_to resource supplies the surrounding wording, so the returned text always
        // includes that template even when the argument is empty.
        listeningTo = this.getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Gets the names of the parent classes for this activity.
     * @return a list of parent names for this activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, so navigation parents can change
        // without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Is the toolbar enabled?
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gets the activity title for the current activity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11955_activity_title);
    }

    /**
     * Gets the activity type for the current activity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Is this activity a detail activity?
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Is the parent of this screen reachable?
     */
    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by a shared static ParentChecker using
        // the key "material".
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The one file name used for saving, loading and expanding, and for the load PendingIntent
     * inside every play intent. All of those operations therefore refer to the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast11955_playlist.json";
    /**
     * Set when bindService is called for the cache service and cleared in onStop. It keeps onStart
     * from binding a second time before onServiceConnected has set cacheServiceBound.
     */
    private boolean cacheBindRequested;

    //
    // Keys for values in saved instance state
    //

    static private final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A key must be identical in both
     * places, or the matching value comes back as null, false or 0.
     */
    static private final String KEY_TRACK_INFO = "GettingTrackInfo";
    static private final String KEY_LAST_BAD_HTML = "LastBad7Html";
    static private final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    static private final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static private final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static private final String KEY_STATUS_TEXT = "StatusText";

    // Permission request codes
    private final static int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * These request codes serve both as runtime-permission request codes and as switch keys in
     * startRingtoneRequest and onRequestPermissionsResult. The cancel code is the activity-result
     * code for the write-settings screen. Each value must stay distinct.
     */
    private final static int REQUEST_CODE_SET_NOTIFICATION = 2;
    private final static int REQUEST_CODE_SET_ALARM = 3;
    private final static int REQUEST_CODE_CANCEL = 50;
    /**
     * Static, so the flag is shared by every instance of this activity. When false, the context
     * menu shows no download options for remote tracks.
     */
    private static boolean showCacheActions = true;
    /**
     * One checker is shared by all instances and is used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    //
    // Variables
    //

    private String statusText;

    /**
     * audioService is set from the binder in onServiceConnected. audioServiceBound records the
     * live binding. audioBindRequested blocks a second bindService call between onStart and the
     * connection callback, and onStop clears it together with the bound flag.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;

    /**
     * The last live-stream URI whose info lookup returned nothing, so isNewHtml can skip retrying
     * it. It is volatile so that a write from a thread other than the main one is visible when the
     * main thread next reads it.
     */
    volatile String lastBadHtml;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressWhenActionReady defers the refresh progress until that item exists. Both are saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean progressWhenActionReady;
    /**
     * State of the track-info dialogs. showingTrackInfo is true while dialog 2 is open. The info
     * strings are filled by setTrackInfo and drawn by onPrepareDialog. pendingInfoItem is the item
     * whose lookup is running behind progress dialog 3. infoScrollY is the description scroll
     * offset.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem pendingInfoItem;
    int infoScrollY;
    private View trackInfoView;

    /**
     * cacheService is held only while bound and is set to null in onStop. cacheSyncTask holds the
     * latest sync run so onStop can cancel it. Each new run replaces the field without cancelling
     * the previous one.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Replaced when a playlist is built in onCreate, when the service's own list is adopted in
     * onServiceConnected, and when the manager broadcasts a loaded or expanded playlist.
     */
    private Playlist playlist;
    private PlaylistSource adapterSource;
    /**
     * Receivers are created and registered in onStart only when null, and are set back to null
     * after being unregistered in onStop. This null test is what prevents a double registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    TrackInfoTask trackInfoTask;
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcastManager;

    // Permissions requests
    private int permissionRequestCode = -1;
    /**
     * Holds a ringtone request across the rationale dialog, the runtime-permission callback and
     * the write-settings screen. -1 in either field means nothing is pending, and every exit path
     * resets both fields.
     */
    private int permissionTrackIndex = -1;

    private boolean autoPlayFirst;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" extra on first creation and is consumed once.
     * Either setupAdapter or onServiceConnected uses it, whichever runs when both the playlist and
     * the service are present, and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configurationChanging;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    // Theme ID, resolved on creation
    int themeId = -1;

    // Header layout fields
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleView;

    // Options menu fields
    private MenuItem refreshMenuItem;

    /**
     * Holds the last toolbar swatch reported to onToolbarSwatchReady. The -1 sentinel is never
     * stored.
     */
    private int toolbarSwatch;
    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace the text on screen
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    private int lastStateMask = -536870913;
    private int lastPositionMask = -536870913;

    /**
     * Feature switches. contextShareEnabled adds Share to the track menu and optionsShareEnabled
     * keeps it in the options menu. While the ringtone, alarm and notification flags are false,
     * context groups 1 to 3 take no action.
     */
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;

    /**
     * Read and then flipped by the blinker runnable, so each run shows the label if the last run
     * hid it, and the reverse.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread. It is used to move dialog changes
     * out of onPrepareDialog and task callbacks.
     */
    private final Handler handler = new android.os.Handler();

    private int lastRotation = -1;

    /**
     * The layout manager is kept so saveScrollPosition and restoreScrollPosition can read and set
     * the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first. The findViewById calls below depend on the layout from
        // setContentView() being in place by then, or recyclerView would be null.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11955_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not force a
        // full layout pass of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme color is looked up only once. It is used later as the theme argument when the
        // app name is read for the share fallback text.
        if (themeId == -1) {
            themeId = ActivityUtils.getThemeColor(this);
        }
        // True when the screen is being restored with the info dialog open or a lookup pending. It
        // decides which age limit the playlist load request gets.
        boolean hadTrackInfo;
        // Restore state variables from savedInstanceState
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = hadTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(KEY_TRACK_INFO);
            // A lookup that was still running when state was saved counts as track info, so the
            // shorter age limit below is used.
            if(pendingInfoItem!=null)
                hadTrackInfo = true;
            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved status line is shown again immediately. setTrackTitle also stores it back
            // into statusText.
            if(statusText!=null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            hadTrackInfo = false;
        }
        Intent intent = getIntent();
        // Extras are read only on first creation, so recreating the activity after a rotation does
        // not start auto-play again.
        if(intent!=null && savedInstanceState==null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Load the playlist unless the playlist manager is already loading or expanding it
        if (!Podcast11955_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already loading or expanding, no second request is sent. Its
            // broadcasts will deliver the playlist, and only the expandable and refresh flags are
            // recomputed.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast11955_track_types,
                    R.array.Podcast11955_track_files
            );

            // An expandable playlist is loaded from file. The age limit is 24*60*60*1000 =
            // 86,400,000 ms (one day) on a fresh start, and 0 when the screen is restored with
            // track info showing or pending.
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;

                // Start the playlist loading service. This should overwrite any old playlist still
                // attached to the view adapter when done.
                requestPlaylistLoad(!showingTrackInfo && !hadTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Expand a default playlist and inflate the view
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built in memory from the four resource arrays with manual
                // expansion, sequential order and repeat off. It is not saved, because onStop
                // saves only expandable playlists.
                playlistExpander.playlistId = "Podcast11955/podcast_playlist_8";
                playlistExpander = playlistExpander.fromResources(
                        this,
                        R.array.Podcast11955_track_files,
                        R.array.Podcast11955_track_titles,
                        R.array.Podcast11955_track_descriptions,
                        R.array.Podcast11955_track_types
                );
                playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11955_Episode";
                playlist = playlistExpander.build();
                setupAdapter();
            }
        } else {
            // Playlist is loading... Do we need to expand it as well?
            if (savedInstanceState == null) {
                // Only on first creation. After recreation the restored bundle values are kept for
                // both flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11955_track_types, R.array.Podcast11955_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast11955_PlaylistManager.isExpanding(this)) {
                // While an expansion is running, the refresh progress is started. If the menu does
                // not exist yet, this only sets the deferred flag.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in lastRotation. A null display leaves it at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates or sets up the playlist adapter.
     */
    private void setupAdapter() {
        // Creates the adapter once and afterwards swaps in the playlist and the cache source. Then
        // it restores the scroll position and performs any pending auto-play. Without the
        // RecyclerView it does nothing.
        if(recyclerView==null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The adapter is created with the cache service as it is right now, possibly null. The
            // cache connection attaches it later through setCacheSource.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11955));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        // The position is restored after the data is set, so scrollToPosition targets rows that
        // exist.
        restoreScrollPosition();
        // Is anything playing?
        if (playlist == null || audioService == null) {
            // Auto-play needs both the playlist and the bound service. If either is missing, the
            // pending request stays for onServiceConnected.
            return;
        }
        Playlist playerPlaylist;
        boolean matched;
        if (autoPlayTrack >= 0) {
            playerPlaylist = audioService.getPlaylist();
            matched = playlist.isSamePlaylist(playerPlaylist);
            // The requested track plays only when the player is stopped, or paused on another
            // playlist, so a session running on this list is not interrupted. For example, with
            // autoPlayTrack 3 and the player paused on this same playlist, nothing plays, yet the
            // request is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayFirst) {
                return;
            }
            playerPlaylist = audioService.getPlaylist();
            matched = playlist.isSamePlaylist(playerPlaylist);
            // The same rule applies to the first-track fallback, which starts index 0.
            if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    /**
     * Get the ordering mode of the adapter.
     * @return an ordering mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            // Set the default depending on current playback state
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
     * Sets the status text and displays it in the track title view.
     *
     * @param trackTitle the track title
     */
    private void setTrackTitle(final String trackTitle) {
        // The text is always stored in statusText so onSaveInstanceState keeps it. The view is
        // looked up only when not cached, and if the layout has no such view only the field
        // changes.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts playback of a track.
     *
     * @param trackIndex the position of the track to play
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The selection moves first, so the adapter and service see the new index even if
            // playback cannot start below.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter. A missing adapter or unbound service leaves the
        // index moved but starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        // Only start playback when both the item and the service are available
        if (audioItem != null && audioService != null) {
            // The service gets this playlist and player type 2 and is marked active before the
            // play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Prepare the starting service intent
            Intent intentStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The intent uses the service's own play action and class, so it matches whatever
            // AudioService.getPlayAction returns.
            intentStart.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            // Pre-set a startup position for track from the cache service
            if (cacheService != null) {
                // A cache index of 0 or more is sent as the start offset. For example, a cached
                // index of 90000 makes playback begin at that point instead of at 0, and a
                // negative index sends no SEEK_TO.
                int seek = cacheService.getCacheIndex(audioItem.uri);
                if (seek >= 0) {
                    intentStart.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seek);
                }
            }
            // The service is started as well as bound, so playback continues after onStop unbinds.
            // It is bound here only when the onStart binding is not active.
            startService(intentStart);
            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intentStart, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets an audio track as the device ringtone, notification sound, or alarm.
     *
     * @param trackIndex the index of the track in the playlist
     * @param audioType  {@link android.media.RingtoneManager#TYPE_RINGTONE RingtoneManager.TYPE_RINGTONE},
     *                   {@link android.media.RingtoneManager#TYPE_NOTIFICATION RingtoneManager.TYPE_NOTIFICATION}, or
     *                   {@link android.media.RingtoneManager#TYPE_ALARM RingtoneManager.TYPE_ALARM}
     */
    private void setAsRingtone(int trackIndex, int audioType) {
        // Each precondition fails fast with a toast, in this order: external storage, playlist,
        // valid item. Live streams, and ringtones on devices without telephony, are refused.
        // Otherwise the item, the playlist folder and the type go to SetRingtoneService, whose
        // broadcasts go to SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(audioType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(audioType)), Toast.LENGTH_LONG).show();
        } else if (!isPhoneCapable() && audioType == RingtoneManager.TYPE_RINGTONE) {
            // Only the ringtone type is blocked on devices without telephony. Notification and
            // alarm sounds are still allowed.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", audioType);
            startService(intent);
        }
    }

    /**
     * Convert an Android system audio type value into a string that can be displayed to a user.
     *
     * @param ringtoneType {@link android.media.RingtoneManager#TYPE_RINGTONE RingtoneManager.TYPE_RINGTONE},
     *                     {@link android.media.RingtoneManager#TYPE_NOTIFICATION RingtoneManager.TYPE_NOTIFICATION}, or
     *                     {@link android.media.RingtoneManager#TYPE_ALARM RingtoneManager.TYPE_ALARM}
     * @return the appropriate label string
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager constants are accepted, and any other value throws
        // IllegalArgumentException. Every caller in this class passes one of those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The event name string for analytics events.
     */
    private static String eventName() {
        // Builds the lower-case event name, "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Audio connections
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The AudioService instance is taken from the binder's serviceReference. It can be
            // null, which the playlist branch below checks.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list and
                // made active, so playback controls work before anything plays.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the playlist up in the service as soon as it connects
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the playlist the service is already playing
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Sync the cache states with the player
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Determine if any item should be triggered to play on a cue
                if (autoPlayTrack >= 0) {
                    // Auto-play waits here when the service connected after the adapter was set
                    // up. Both flags are cleared so setupAdapter does not start the track a second
                    // time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The options menu is invalidated so onPrepareOptionsMenu can recompute the
            // goto-current-track visibility with the service now present.
            supportInvalidateOptionsMenu();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference itself is kept.
            audioServiceBound = false;
        }
    };

    // Cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is switched to "audio_cache.dat", and "Podcast11955_cache.dat" is
            // preloaded. The cache receiver listens for LOADED broadcasts naming either file and
            // starts a new sync when one arrives.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11955_cache.dat");
            // If the player is already on this playlist, it is marked active again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter gets the cache source so rows can show download and cache states.
                adapter.setCacheSource(cacheService);
            }
            // Sync the cache states with the playlist
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the adapter stops reading cache states. The cacheService
            // reference itself is kept until onStop.
            cacheServiceBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((PlaylistSource) null);
            }
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each run. Nothing happens
     * until the label view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the current time label
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the progress display once a second while the player is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Shows the player position on the seek bar and the time label, then reposts itself
            // every 1000 ms for as long as the service reports playing. It stops after the first
            // run that finds playback not playing, and it does nothing while seekBar is null.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the player is stopped
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) Podcast11955.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(TimeFormatter.formatTime(seekPosition));
                    }
                } else {
                    // A stopped player still moves the bar to its reported value, but the label is
                    // set to "0:00" instead of formatting -1.
                    seekBar.setProgress(seekPosition);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) Podcast11955.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText("0:00");
                    }
                }
                // Schedule the timer again if the player is still playing
                if (audioService.isPlaying()) {
                    // The repost goes through the seek bar's own message queue, so it only runs
                    // again while the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private boolean isPlaylistPlaying() {
        // True when the player is on this same playlist, whether or not audio is currently
        // playing. Receivers and the prev and next buttons use it to decide between the service
        // and a local change.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // The request is stored before the dialog, so onActivityResult can resume it after the
        // system settings screen returns.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS. The package URI opens the
                                // entry for this app. The result returns under
                                // REQUEST_CODE_CANCEL.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                                startActivityForResult(intent, REQUEST_CODE_CANCEL);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button value, drops the pending request
                                // so later results do not act on it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog with back or an outside tap counts the same as
                        // declining.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a dialog that explains why a permission is needed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the `which` value. The cancel
        // listener covers dismissals without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs a separate special-access grant that the
        // user enables in Settings. Earlier versions grant it with the manifest permission, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts the ringtone assignment process.
     *
     * @param requestCode the code for this type of request for future reference
     * @param trackIndex  the index of the track the user clicked ringtone
     */
    private void startRingtoneRequest(final int requestCode, final int trackIndex) {
        // Do a first-level permissions check
        permissionRequestCode = requestCode;
        // The request is stored first so a permission result can find it. With storage permission
        // already granted, the action runs at once and the request is cleared. Otherwise a
        // rationale dialog or a direct runtime request is shown, and onRequestPermissionsResult
        // finishes the job.
        permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Use a second-level check to determine if the dialog should be presented
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog appears only when the user has denied the permission before
                // and the system allows an explanation.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is read when the button is
                                        // clicked, so onRequestPermissionsResult gets the same 1,
                                        // 2 or 3 that was set earlier.
                                        ActivityCompat.requestPermissions(Podcast11955.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Each code maps to one RingtoneManager type. An unknown code does nothing, and the
            // pending fields are still reset.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Call back to catch the response from a permissions request
     *
     * @param requestCode  the code for this type of request for future reference
     * @param permissions  the permissions asked for
     * @param grantResults whether the permissions were granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from permissionTrackIndex, because the system callback carries only the
        // request code. An empty grantResults array, from a cancelled request, runs nothing. The
        // pending request is cleared after every result, including codes handled by super.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Convenience method for whether the device has phone capability.
     *
     * @return {@code true} if capable
     */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable, so only a device that reports
        // PHONE_TYPE_NONE is blocked from setting a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Convenience method to see if storage is currently accessible to the app.
     *
     * @return {@code true} is storage is available
     */
    private static boolean isExternalStorageMounted() {
        // Storage counts as present only in the MEDIA_MOUNTED state. Read-only or unmounted states
        // return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called when a started activity returns a result.
     *
     * @param requestCode the request (startActivityForResult()) code
     * @param resultCode  the result type (RESULT_OK, etc.)
     * @param intent      the returned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen
        if (requestCode == REQUEST_CODE_CANCEL) {
            // Can write system settings?
            if (canWriteSettings()) {
                // After the settings screen grants write access, the stored request starts over
                // through startRingtoneRequest, so the storage-permission step is still checked.
                // If access is still missing, the request is dropped.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    startRingtoneRequest(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // These are managed dialogs. showDialog creates each id once and reuses it, and
        // removeDialog forces the next show to create a new one.
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new
                DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup, drops the
                        // pending item and removes dialog 3. The next lookup then gets a fresh
                        // dialog. With no task running, this cancel does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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
    ///////////////////////////////////////////////////////////////////////////
    // Refresh button feedback
    ///////////////////////////////////////////////////////////////////////////

    private void startRefreshProgress() {
        // With the refresh item present, its action view is expanded at once. Otherwise the flag
        // tells onCreateOptionsMenu to do it as soon as the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    /**
     * The deferred flag is always cleared, even without a menu, so a later menu build does not
     * restart the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        // Tears down in a fixed order: save the playlist, cancel the sync, unbind the player,
        // detach the cache from the adapter, ask the cache to save, unbind the cache, then
        // unregister the receivers. The save request comes before cacheService is set to null, so
        // it still receives the live reference.
        super.onStop();
        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Podcast11955_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is already saving or expanding, so two writes
            // to the playlist file do not overlap.
            savePlaylist();
        }
        // Cancel any running sync task
        if (cacheSyncTask != null) {
            // The sync task reads cacheService and playlist while it runs. It is cancelled before
            // those references change below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from the playback service
        if (audioServiceBound) {
            // Playback keeps going after unbinding because playTrack also started the service.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter stops reading the cache before the service reference is set to null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((PlaylistSource) null);
        }

        // Tell the cache to save itself
        AudioCacheService.requestSave(this, cacheService);
        // cacheService is set to null after unbinding, so later menus and sync runs see no service
        // until onStart binds again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Detach from broadcast receivers
        if (cacheReceiver != null) {
            // Each receiver is unregistered and set to null, so the next onStart registers a fresh
            // one.
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        // Null references
        trackTitleView = null;
        // The cached views are dropped. The progress runnable stops reposting while seekBar is
        // null.
        seekBar = null;
        // Make sure the progress is stopped for the action bar
        stopRefreshProgress();
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancels any info lookup still running and drops the references to the item and the
        // service. Unbinding was already done in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets up the activity options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared podcast menu. Share is kept as an always-visible icon when enabled,
        // and refresh is kept only when needRefreshAction is set. The kept refresh item is stored
        // so the refresh progress can drive it, and any deferred progress starts once the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (optionsShareEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            // Clearing the field when refresh is removed makes startRefreshProgress defer instead
            // of expanding a missing item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * For any options menu items that change state dynamically, this gives a chance to manipulate
     * the item's initial view before it is displayed.
     *
     * @param menu the menu object that is about to be shown
     * @return true if the menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the visibility of the goto menu item depending on whether playback is occurring
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // Goto-current-track is shown only when the player is on this same playlist and that
        // playlist has a current index other than -1.
        if (item != null) {
            boolean playing = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                playing = isPlaylist && trackIndex != -1;
            }
            item.setVisible(playing);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options menu item is clicked.
     *
     * @param item the menu item that was clicked
     * @return {@code true} if the menu item event was processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh first saves the scroll position, which restoreScrollPosition applies after
            // the expanded list arrives. It then starts the expansion and calls the analytics name
            // helpers.
            case R.id.refresh:
                // Save current non-refreshed scroll position
                saveScrollPosition();
                // Expand the playlist
                expandPlaylist();
                // Report the event out to analytics
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.repeat_mode_off:
                // The repeat items change the mode without a toast. Without a playlist they are
                // not handled and go on to super.
                if (playlist != null) {
                    handled = true;
                    // Change the repeat mode
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.goto_current_track:
                // Uses the same test as onPrepareOptionsMenu. When it fails, the item still counts
                // as handled and a toast explains that no track is current.
                boolean playing = false;
                if (playlist != null && audioService != null) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    playing = isPlaylist && trackIndex != -1;
                    if (playing) {
                        Intent intent = new Intent(this, Podcast11955_Episode.class);
                        // Unlike a tap on a list row, this opens the episode screen directly,
                        // without the ad step.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast11955_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to whichever playlist the service is playing, not only this one.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.preferences:
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.share:
                // Prefers the service's now-playing text while the service is active, skipping the
                // no_track placeholder, and adds the current item's URI. Otherwise it uses this
                // playlist's current item, and with nothing at all it shares a sentence with the
                // app name.
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, playingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and sends the current index, or 0 when there is
            // no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is on this playlist, prev and next are sent to the service.
                // Otherwise only the highlighted selection moves and the list is redrawn, without
                // starting playback.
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
            } else if (id == R.id.next) {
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast naming each new mode. A missing playlist counts as OFF, so the
                // first tap then chooses ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Called when an item of a track's context menu is clicked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu, and -1 means the item
        // did not come from that menu.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 asks for track info. The item is stored as pending and progress dialog 3 is
        // shown, and onPrepareDialog for that dialog starts the actual lookup.
        if (groupId == 6) {
            // Show the track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean reportEvent = false;
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm first check write-settings access, then go
                // through the storage permission in startRingtoneRequest. Each acts only while its
                // feature flag is true.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(REQUEST_CODE_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(REQUEST_CODE_SET_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, itemId);
                    }
                }
                break;

            case 4:
                // Shares the same text format as getListeningText for the selected track. A
                // missing playlist or item gives an error toast instead.
                if (contextShareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = getListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this track's play PendingIntent separate from
                        // earlier ones. With the cache bound, the download starts directly.
                        // Otherwise a DOWNLOAD intent with the autoplay extras starts the cache
                        // service.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithOptions(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            reportEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    // A plain download runs only for remote items that are not live streams, so
                    // bundled assets and streams are never queued.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream and Play both go through playTrack.
            case 14:
            case 15:
                // Stream or play
                playTrack(itemId);
                reportEvent = true;
                break;

            // Pause and Stop act only on the player's current track of this same playlist, so a
            // menu that has gone stale since it opened does nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinding the current track seeks the player to 0 and resets the cache size. For any
            // other track only the cache size is reset, which clears the resume point that
            // playTrack would send. The list is redrawn only after one of these changes.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete uses the bound service when there is one, or otherwise starts the cache
            // service with a DELETE intent for the item's URI.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Group ids not listed here, including any that the base class adds, are passed on
                // to super.
                return super.onContextItemSelected(item);
        }
        // Only play, stream and download-and-play set the report flag.
        if (reportEvent) {
            eventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets the repeat mode up on the audio service and playlist.
     *
     * @param repeatMode the mode to set up
     * @param toast      the message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Applies the mode to the service and the playlist, then stores its enum name (for example
        // "ALL_TRACKS") under REPEAT_MODE in the preferences file named
        // "com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity". commit() writes
        // synchronously. The toast is shown only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save to shared preferences
        SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            // The toast is created once and its text replaced later, so fast taps update one
            // message instead of stacking several.
            if (Podcast11955.this.toast == null) {
                Podcast11955.this.toast = Toast.makeText(Podcast11955.this, "", Toast.LENGTH_SHORT);
            }
            if (Podcast11955.this.toast != null) {
                Podcast11955.this.toast.setText(toast);
                Podcast11955.this.toast.show();
            }
        }
    }

    /**
     * Fills in a dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each of the five sections (title, artist, album, year, stream details and
        // description) is filled from the info fields. Sections with empty values are hidden
        // together with their heading and divider. For dialog 3, the lookup suited to the pending
        // item is started.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows a placeholder text instead of a blank line.
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
                            getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo always sets artist, album and year to "", so these three sections
                // are hidden for any lookup that went through it.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(infoArtist);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(infoAlbum);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(infoYear);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(infoShoutcast);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (bodyView != null) {
                        bodyView.setText(infoDescription);
                        bodyView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, because before the dialog is laid out the
                            // ScrollView has no content height and scrollTo would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (bodyView != null) {
                        bodyView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Attempt to start the information task
            if (pendingInfoItem != null) {
                // Live streams use StreamInfoTask, assets use AssetInfoTask on a raw file
                // descriptor, and any other item uses MetadataTask. Every path ends in
                // showTrackInfo.
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem.type.isLiveStream()) {
                    // Live streams: only query pages that have not failed before
                    if (isNewHtml(audioItem.uri)) {
                        // A live-stream URI is queried only when it differs from the last one that
                        // returned nothing. A repeat failure shows empty info at once.
                        pendingInfoItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo details) {
                                // A null answer records this URI as bad, so the next request for
                                // it skips the network lookup.
                                if (details == null) {
                                    lastBadHtml = audioItem.uri;
                                    details = ShoutcastInfo.empty();
                                }
                                showTrackInfo(audioItem, details);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;
                    // Set up a common callback
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(ShoutcastInfo details) {
                            // For assets and other files, a null result is replaced with empty
                            // info and the URI is not recorded as bad.
                            showTrackInfo(audioItem, details != null ? details : ShoutcastInfo.empty());
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        // Try to retrieve a raw asset file descriptor.
                        try {
                            // The asset path gets the playlist folder as a prefix. For example,
                            // folder "audio" and URI "001.mp3" give "audio/001.mp3". A null or
                            // empty folder leaves the URI unchanged.
                            String filename = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            // openFd throws IOException for an asset that is missing or stored
                            // compressed. Either case goes to the fallback that shows empty info.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                            // Start the asynchronous request for asset information
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            // The fallback is posted, so the progress dialog is not removed while
                            // it is still being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Display the item with an empty details object
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a restore with nothing in progress, the
                // progress dialog is removed on the next pass of the main loop.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared right away so a cancel finds nothing to stop. The
        // UI steps are posted to the main thread: remove the progress dialog, fill the fields,
        // reset the scroll, then show dialog 2.
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the waiting dialog
                    removeDialog(3);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills in the track info fields shown by the track info dialog.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo details) {
        String extInfo;
        // Live details add the song title after a blank line and five status lines. For example,
        // the item title "Radio" and song title "Surah 1" become "Radio", an empty line, then
        // "Surah 1". Without details only the item title is used and the extra text is empty.
        if (details != null && details != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            infoTitle = details.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + details.getSongTitle() : item.title;
            // A status value other than zero reads as online and zero reads as offline. The
            // listener counts and bitrate are put into their format strings.
            extInfo = getString(details.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, details.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, details.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, details.bitrate);
        } else {
            infoTitle = item.title;
            extInfo = "";
        }
        infoShoutcast = extInfo;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    private boolean isNewHtml(String filePath) {
        // A null path is never new. Any other path is new unless it equals the last URI whose
        // lookup failed.
        return filePath != null && !filePath.equals(lastBadHtml);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read again from preferences at each start, so a change made on the
        // preferences screen applies when this screen returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to AudioService
        if (!audioServiceBound && !audioBindRequested) {
            // The player is only bound here, not started. Starting happens in playTrack and in the
            // play and download intents.
            audioBindRequested = true;
            Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to AudioCacheService
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is both started and bound. BIND_IMPORTANT raises its priority
            // while this screen is bound.
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Already bound from an earlier start, the service switches files again and preloads
            // this screen's cache file without binding a second time.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast11955_cache.dat");
        }
        // Attach receivers
        if (cacheReceiver == null) {
            // One receiver handles all seven cache broadcasts. It is registered only when none is
            // registered yet.
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((cacheReceiver = new AudioCacheServiceReceiver()) != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((audioReceiver = new AudioServiceReceiver()) != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((playlistReceiver = new PlaylistManagerReceiver()) != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Called when an activity is suspended and another activity is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, and setupAdapter restores it the
        // next time the list is filled.
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Saves the activity state before it may be destroyed by the system.
     *
     * @param outState the out state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still in progress is saved, so onCreate can treat the screen as showing track
        // info and use a 0 age limit for the playlist load.
        if (pendingInfoItem != null) {
            outState.putParcelable(KEY_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the open dialog. If the dialog is not open the
                // key is left out, and onCreate restores 0.
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenActionReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Marks that a configuration change is in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag and keeps the base class's retained object.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. After an expansion the list is
        // expanded again, after a save the file is reloaded with the one-day limit, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11955_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout container used in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        // -1 means no swatch was found, and the last stored value is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Broadcast receiver for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives audio broadcasts from the audio service such as playback state and position.
         *
         * @param context the context
         * @param intent  the state event to propagate to the UI
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Don't care about the events if the player and this activity are not accessing
            // the same playlist
            String event = intent.getAction();
            // Every player event is ignored unless the player is on this same playlist, so another
            // screen's playback does not redraw this list.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(event)) {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(event)) {
                // Update the play progress
                if (seekBar != null) {
                    // Each position broadcast moves the bar and label at once. A missing extra
                    // counts as 0.
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                // Nothing to do

            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(event)) {
                // Nothing to do

            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(event)) {
                // Player errors replace the status line, and the message survives recreation
                // through statusText.
                String msg = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Broadcast receiver for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives playlist broadcasts such as loaded, expanded and error.
         *
         * @param context the context
         * @param intent  the event to propagate to the UI
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // A playlist was just reloaded. We need to replace the old data set in the adapter
                // with the one that was just loaded.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The playing test runs before the playlist is replaced, so it compares the
                // service's list with the old one. A service with no playlist counts as playing.
                // The new list gets repeat OFF and the current shuffle mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast11955_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the player points to the correct playlist item
                    syncPlayerPlaylist(playlist);
                    // Set the playlist up and save the playlist by queuing an intent. Do the save in
                    // this receiver in case the activity is not focused.
                    setupAdapter();
                    // The loaded list is aligned with the player, shown, saved, and handed to the
                    // service when the service was on the old list or had none.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // This means the playlist could not be loaded and a fresh one must be expanded.
                expandPlaylist();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                // A new playlist has been expanded
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // An expanded list is handled like a loaded one but not saved here, because the
                // expand intent asks the manager to save after expanding. The refresh progress
                // stops whether or not a list arrived.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast11955_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the player points to the correct playlist item
                    syncPlayerPlaylist(playlist);
                    setupAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Force the main menu to redraw
                    supportInvalidateOptionsMenu();
                }
                // Also stop the refresh animation over the menu item
                stopRefreshProgress();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
                // Ignored
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.broadcast.ERROR".equals(event)) {
                // The status extra must be the name of a PlaylistStatus constant, because any
                // other string makes valueOf throw. Only ERROR_EXPANDING has an effect here: it
                // stops the refresh progress.
                String statusValue = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for return broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            // A status change redraws every row, so the state icon of each row is refreshed.
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(event)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(event) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(event)) {
                String filePath = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && playlist != null) {
                    playlist.indexOfUri(filePath);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(event)) {
                String filePath = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist.
                if (filePath != null && filePath.length() > 0 && playlist != null &&
                        playlist.indexOfUri(filePath) != -1) {
                    Toast.makeText(Podcast11955.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(event)) {
                String filePath = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // Either of the two cache files this screen uses triggers a new sync and a redraw
                // once it has finished loading.
                if (filePath != null && (filePath.equals("audio_cache.dat") ||
                                filePath.equals("Podcast11955_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(event)) {
                // Ignored
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(event)) {
                String msg = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as a long toast.
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast11955.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcast receiver for ringtone assignment broadcasts.
     */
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
     * Brings the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and reads the cache service once, since onStop may clear the
         * field while it runs. The loops stop early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread. The cache service is copied into a local once, because
            // onStop can set the field to null during the run. Each loop stops early when the task
            // is cancelled. The result is true only when a cache entry was changed.
            final AudioCacheService cacheService = Podcast11955.this.cacheService;
            boolean changesMade = false;
            if (playlist != null && cacheService != null) {
                final boolean mounted = StorageUtils.isStorageAvailable();
                final boolean connected = StorageUtils.isDownloadQueueEnabled();
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, matched is computed against an empty
                    // item and playing is false, so no row here is treated as the current one.
                    final AudioItem audioItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    final int totalItems = playlist.size();
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matched = item.isSameAs(audioItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // An entry marked for auto-save loses that mark when storage is
                                // unmounted, the file name is empty, or the file is gone.
                                if (cacheItem.autoSave) {
                                    // Does the local file still exist?
                                    boolean fileExists = (mounted && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cacheService.setAutoSave(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Does the local file still exist?
                                    boolean fileExists = (mounted && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        cacheService.setAutoSave(url, true);
                                    } else {
                                        // The file was deleted or the storage was removed
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued downloads start only while the download queue is enabled,
                                // and only for remote items that are not live streams.
                                if (connected && state == CacheItem.CacheStatus.QUEUED) {
                                    // Start queued downloads
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) {
                                    // Items that are no longer playing are marked stopped
                                    if (!playing || !matched) {
                                        // A PLAYING or STREAMING entry that is not the player's
                                        // current track is set to STOPPED, so only one row stays
                                        // marked as playing.
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // Update the state of the currently playing item
                            if (playing && matched) {
                                // The player's current track gets STREAMING or PLAYING while it
                                // plays and PAUSED while paused. A stopped player leaves the entry
                                // as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not active
                    final int totalItems = playlist.size();
                    // Without a bound player only the file checks run. Queued downloads and play
                    // states are left as they are.
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.autoSave) {
                                    // Does the local file still exist?
                                    boolean fileExists = (mounted && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        cacheService.setAutoSave(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Does the local file still exist?
                                    boolean fileExists = (mounted && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        cacheService.setAutoSave(url, true);
                                    } else {
                                        // The file was deleted or the storage was removed
                                        cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changesMade;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground.
            Boolean changesMade = (Boolean) result;

            // The list is redrawn only when something changed and the run was not cancelled, so a
            // cancelled run after onStop does not touch the adapter.
            if (!isCancelled() && changesMade && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Playlist helpers
    ///////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11955_PlaylistManager.class);
        // Construct an expander describing the playlist to expand
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The expander is built with the same id, modes and detail screen as the in-memory
        // playlist in onCreate. Its playlist is put in the manager's static slot before the EXPAND
        // intent is sent.
        playlistExpander.playlistId = "Podcast11955/podcast_playlist_8";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11955_Episode";
        Podcast11955_PlaylistManager.setLastPlaylist(playlistExpander.build());
        // Start the playlist management service to expand the default items into a playlist
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11955_track_files);
        // The manager receives resource ids, not the arrays themselves, plus the file name and a
        // request to save once expansion finishes.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11955_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11955_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11955_track_types);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", Podcast11955.PLAYLIST_FILE_NAME);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Also start the refresh animation
        startRefreshProgress();
    }

    /**
     * Saves a playlist to file using a playlist manager intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.SAVE", null, this, Podcast11955_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", Podcast11955.PLAYLIST_FILE_NAME);
        // Hand the playlist over to the playlist manager
        Podcast11955_PlaylistManager.setLastPlaylist(playlist);
        // The slot is filled before the SAVE intent starts, and the intent carries only the file
        // name.
        startService(intent);
    }

    private void requestPlaylistLoad(long deleteAfterMillis) {
        // Sends a LOAD intent for the playlist file. The age limit is passed unchanged as
        // MAX_AGE_MILLISECS, for example 86,400,000 ms from onRestart.
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11955.PlaylistManager.action.LOAD", null, this, Podcast11955_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", Podcast11955.PLAYLIST_FILE_NAME);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", deleteAfterMillis);
        // Now start the loading process
        startService(intent);
    }

    /**
     * Points a newly loaded playlist at the track the player is on and hands it to the player.
     */
    private void syncPlayerPlaylist(Playlist loadedPlaylist) {
        // Points a freshly loaded playlist at the track the player is on, copies the player state
        // into it, and hands it to the service. When called from the playlist receiver, the
        // playlist field already refers to loadedPlaylist, so the check below compares the
        // player's list object against the new one.
        if (audioService != null && loadedPlaylist != null) {
            // When the player has a list, the loaded playlist is aligned with it. If the player's
            // list is a different playlist, the method returns without handing anything over. If
            // it is the very same object, the index search is skipped and only the state is
            // copied.
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.getDefaults();
                if (playerPlaylist != loadedPlaylist) {
                    if (!playerPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's own index is trusted only when its item matches the service's
                    // current item. Otherwise the playing item is searched for in the loaded list,
                    // first by item and then by URI, and -1 means it was not found. For example,
                    // if the player is at index 4 and that item is the one playing, index 4 is
                    // used.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing item in the loaded playlist, first by item, then by URI
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the loaded list, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the live player state, so the context menu's local
                // branch, which reads playlist.state, offers the right Play, Pause and Stop
                // items.
                loadedPlaylist.state = audioService.getState();
            }
            // Let the service adopt the new playlist
            audioService.setPlaylist(loadedPlaylist);
            // The service always ends up with the loaded list and player type 2 whenever it is
            // bound, even when the player had no list before.
            audioService.playerType = 2;
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved, or 0 when no row is fully visible. The playlist
        // state and current track are stored alongside it in the activity's private preferences.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The state is stored by its enum name, for example "Playing", and the current
                    // index may be -1.
                    edit.putString("playerState", playlist.state.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // A missing entry scrolls to row 0, which is the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout set here contains the recycler, track title, time label and ad container
        // views that onCreate and the updaters look up.
        setContentView(R.layout.audio_main);
    }
}
