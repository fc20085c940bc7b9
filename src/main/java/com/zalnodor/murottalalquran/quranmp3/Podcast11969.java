/*
 * Shows an audio podcast playlist in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is built straight
 * from resource arrays, or, when it is expandable, it comes from Podcast11969_PlaylistManager,
 * which loads, expands and saves a JSON file and answers with local broadcasts. onStart binds both
 * services and registers four local receivers, and onStop saves state, cancels the cache sync,
 * unbinds and unregisters, so the two must stay paired. Row context menus put the action in the
 * menu group id and the track index in the item id, and onContextItemSelected decodes that pair.
 * Track details are fetched by background tasks behind progress dialog 3 and shown in dialog 2;
 * ringtone requests pass write-settings and storage permission checks before reaching
 * SetRingtoneService.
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
 * The activity is its own listener three times over: PlaylistAdapter calls back onEpisodeClick and
 * onCreateItemContextMenu for rows, and onClick handles the transport and indicator buttons found
 * by view id.
 */
public class Podcast11969 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    private PlaylistSource cacheProvider;

    /**
     * Set from the binder in cacheConnection and cleared in onStop. Many paths test it for null
     * because the cache binding finishes asynchronously, after onStart returns.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True from the bind call until onStop, so a second onStart before the connection arrives does
     * not bind the cache service twice.
     */
    private boolean cacheBindRequested;
    /**
     * The most recent cache sync task. onStop cancels it, but assigning a new task (from either
     * service connection or the LOADED broadcast) does not cancel the one it replaces.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver reference is non-null only between its registration in onStart and its
     * unregistration in onStop; that null check is what stops onStart from registering a receiver
     * twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The list being displayed. When the player service already holds the same playlist,
     * playerConnection swaps this field for the service's instance, so both read and move one
     * shared current index and state.
     */
    private Playlist playlist;
    /**
     * Both hold -1 when no ringtone, notification or alarm request is waiting; they carry the
     * request across the permission dialog, the system settings screen and the permission result,
     * and every exit path resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text pushed into the track title view. It is kept even when the view is missing so
     * that onSaveInstanceState can persist it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by refreshAdapter or by playerConnection, whichever finds both a playlist and a connected
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshAdapter and playerConnection start track 0 once the service is connected;
     * onCreate clears it.
     */
    private boolean autoStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it tracks playlistExpandable and
     * survives recreation through the saved bundle.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set when a spin was asked for before the refresh menu item existed; onCreateOptionsMenu
     * starts the spin once it has the item.
     */
    private boolean refreshSpinning;
    /**
     * True while track info dialog 2 is up. onSaveInstanceState stores it, and onCreate then asks
     * for a fresh playlist load (max age 0).
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog's ScrollView, saved on rotation and re-applied by
     * onPrepareDialog.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The item whose details are being fetched while progress dialog 3 is showing. It is saved in
     * the bundle, and onCreate treats a restored value as an interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * The running details task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * A URI string compared by isNewHtml; when a live stream's URI equals it, dialog 3 shows empty
     * stream details without starting a StreamInfoTask.
     */
    volatile String lastBadHtml;

    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;

    /**
     * Rows are laid out vertically by layoutManager, which also supplies the first visible row
     * that saveListState stores and restoreScrollPosition restores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Flags that gate context menu entries and actions. With the values here the ringtone,
     * notification and alarm actions in onContextItemSelected do nothing, while share and download
     * entries are offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareOptionEnabled = true;
    private static boolean downloadMenuEnabled = true;

    /**
     * Views cached lazily with findViewById on first use; onStop drops trackTitleView and seekBar
     * so they are looked up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * The refresh menu item, kept only while the menu has one; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 means the theme color has not been read yet; onCreate fills it from ActivityUtils, and it
     * is passed when the app name is looked up for share text.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * One static helper for every instance; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentNavHelper = new ParentChecker();

    /**
     * Sets up the list, restores saved state, then decides where the playlist comes from: resource
     * arrays, a load request to the playlist manager, or a load or expansion the manager already
     * has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained here, before onStart registers the local receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast11969_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        // Records whether the activity was recreated in the middle of a track info fetch; together
        // with showingTrackInfo it forces a fresh load below.
        boolean wasFetchingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys read here must match the ones written in onSaveInstanceState
            // character for character, including "LastBad7Html" and
            // "StartProgressWhenActionReady".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasFetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on the first creation, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is not already busy, this activity starts the work itself; otherwise
        // the broadcast the manager sends on finishing will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Podcast11969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11969_track_types,
                    R.array.Podcast11969_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Maximum age, in milliseconds, accepted for the saved playlist: 0 when track info
                // was showing or being fetched, otherwise 86400000, which is 24 * 60 * 60 * 1000,
                // one day.
                long maxAge = showingTrackInfo ? 0
                        : wasFetchingTrackInfo ? 0
                        : 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with manual expansion and repeat off. refreshAdapter then shows it; any autoplay
                // waits for playerConnection if the player service is not yet bound.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Podcast11969/podcast_playlist_28";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast11969_track_files,
                        R.array.Podcast11969_track_titles,
                        R.array.Podcast11969_track_descriptions,
                        R.array.Podcast11969_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11969_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On recreation these two flags already came from the bundle, so they are derived from
            // resources only on the first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11969_track_types,
                        R.array.Podcast11969_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion is in flight, so the refresh spinner is started or, before the menu
            // exists, remembered for onCreateOptionsMenu.
            if (Podcast11969_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, whether or not audio
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adContainer);

        // The display's rotation at creation is stored in displayRotation; getDefaultDisplay can
        // return null, hence the check.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display;
        if ((display = windowManager.getDefaultDisplay()) != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list's scroll position and playback fields each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed: re-expanded when the
     * manager's stored status is EXPANDED, or reloaded with a one-day maximum age when it is
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the four local receivers; onStop reverses
     * each step, so a change here needs the matching change there.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a play mode changed in PodcastPreferences applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player service is bound with a START action and player type 2; BIND_AUTO_CREATE
        // creates it if needed, and the result arrives in playerConnection.
        if (!serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheStartIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else {
            // Already bound from an earlier start, so only the cache files are selected again, the
            // same two calls cacheConnection makes on connect.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast11969_cache.dat");
            }
        }

        // Each receiver listens only for its own actions plus the default category, through the
        // LocalBroadcastManager, so only broadcasts sent inside this app reach it.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services and unregisters every
     * receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Podcast11969_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops its cache source before the cache service is unbound, so rows stop
        // querying a service this activity no longer holds.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((PlaylistSource) null);
        }
        // Runs before the unbind below, while the cache service reference is still set.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are looked up again on next use, via setTrackTitle and the position updates.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running details fetch is cancelled so its callback does not post dialogs for a
        // destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes every field that onCreate reads back; pendingItem is written only when a fetch is
     * running, and its presence marks that case on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the TrackInfoScrollY key is left unwritten and onCreate falls back to
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps the text swatch color unless it is -1; the background swatch is not used.
     */
    @Override
    protected void onToolbarSwatchReady(int textSwatchColor, int bgSwatchColor) {
        if (textSwatchColor != -1) {
            toolbarColor = textSwatchColor;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs when ads are loaded late and fills the same content ad container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adContainer);
    }

    /**
     * Inflates the menu, shows or removes share, and keeps the refresh item only when needsRefresh
     * is set, starting a spin that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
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

        // refreshMenuItem is kept only while the item is in the menu; start and stop of the spin
        // use it, and it is set to null when the item is removed.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super overload finishes menu setup with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" shows only when the service holds this same playlist and the playlist
     * has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miT = menu.findItem(R.id.goto_current_track);
        if (miT != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)){
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                enabled = playlistActive && (trackIndex != -1);
            }
            miT.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; anything not handled here, and the shuffle items, which return false,
     * fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;

            // The share text prefers the service's now-playing text and current URI; for example
            // "Track A" and a URI u give listening_to("Track A") + " " + u. Without an active
            // service it uses the playlist's current item, and the app name if nothing else is
            // found.
            case R.id.share:
                String description = "";

                if ((audioService != null) && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (! trackName.equals(getString(R.string.no_track)) )) {
                        description = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                        description = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                result = true;
                break;

            // Stop is sent as a started-service command whose action comes from the service
            // itself, aimed at the service's own class.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;

            // Each repeat item sets the mode on the service, the playlist and preferences; the
            // null text means no toast is shown.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            // The scroll position is saved first, because the expansion that follows replaces the
            // playlist and refreshAdapter scrolls back to the saved row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Same test as onPrepareOptionsMenu; the playlist is handed to the manager statically
            // before the episode screen opens at the current index, and CLEAR_TOP reuses an
            // episode screen already in the stack.
            case R.id.goto_current_track:
                boolean playlistActive = false;
                int trackIndex = -1;
                if ((playlist != null) && (audioService != null)) {
                    playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                boolean trackActive = playlistActive && (trackIndex != -1);

                if (trackActive) {
                    intent = new Intent(this, Podcast11969_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast11969_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG)
                            .show();
                }
                result = true;
                break;

            default:
                result = false;
                break;

        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the play intent as a service PendingIntent with flags 0. Intents differing only in
     * extras count as equal for PendingIntent, so each caller must pass its own request code or
     * get back an earlier intent with the earlier extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager's action prefix and an optional non-empty title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11969_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
        }
        // The service also gets a pending LOAD intent for the saved playlist file, created with a
        // fresh request code from RequestCodes.next() so it never reuses an earlier PendingIntent.
        Intent loadIntent = Podcast11969_PlaylistManager.createLoadIntent(context, "Podcast11969_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Opens the episode screen for a tapped row once an ad has been shown; indexes below 0, such
     * as -1 for no row, are ignored.
     */
    @Override
    public void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast11969_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist is passed through the manager's static slot rather than the intent, and
        // must be set before the episode activity starts.
        Podcast11969_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, intent));
    }

    /**
     * Builds a row's menu with the action in the group id and the track index in the item id: 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every entry except share needs the cache service, so the menu shows only the title
            // and share until that binding completes.
            if (audioCacheService != null) {
                boolean playing = false;

                //if the item can be downloaded/cached/saved
                if ((item != null) && item.isRemote()
                        && !item.isLocalFile()
                        && !audioCacheService.isFileCached(item.uri)) {

                    // This branch covers remote items not yet cached. Download entries need
                    // canAddDownload; "download and play" is also left out while the item is
                    // streaming.
                    if (downloadMenuEnabled) {
                        boolean canAddDownload = false;
                        canAddDownload = canAddDownload(item.uri);
                        if (canAddDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11,
                                        trackIndex, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    if (isDownloading(item.uri)) {
                        menu.add(13,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    if (canStream(item.uri)) {
                        menu.add(14,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // "Playing" here means the service holds this playlist and this row is its
                    // current track, whatever the player is actually doing.
                    playing = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
                    if (playing && (audioService.isPlaying())) {

                        menu.add(16,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for the current row while playing or paused, and rewind when
                    // the position is past 0; other rows get rewind when the cache holds an index
                    // greater than 0 for them.
                    if (playing && (audioService.isPlaying()
                            || (audioService.isPaused())) ){
                        menu.add(17,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(18,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }


                } else {
                    // Local or already cached items: play and pause follow the playlist's stored
                    // state rather than queries to the service.
                    playing = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);

                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is the current track and the state is
                    // Playing; for example a paused current row shows play, pause stays hidden,
                    // and stop shows.
                    if (!playing || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15,
                                trackIndex, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if (playing) {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getCacheIndex(item.uri) > 0) {
                            menu.add(18,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items whose file is cached.
                    if (item != null) {
                        if (audioCacheService.isFileCached(item.uri)) {
                            menu.add(19,
                                    trackIndex, Menu.NONE,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Share is added whether or not the cache service is connected.
            if (shareItemEnabled) {
                menu.add(4,
                        trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the menu built in onCreateItemContextMenu: the item id is the track index and the
     * group id picks the action; an item id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {    //item id is track number
            Intent intent;
            switch (item.getGroupId()) {
                // Download without autoplay, for remote non-live items. Without a bound cache
                // service the request is sent as a started-service DOWNLOAD command with the URI,
                // so it still runs.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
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

                // Download then play: a play PendingIntent with its own request code goes to the
                // cache service, which can then start playback. A null PendingIntent shows an
                // error toast instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            int autoplayRequestCode = RequestCodes.next();
                            PendingIntent autoplayIntent = createPlayPendingIntent(this,
                                    playlist, trackIndex, audioItem.title, autoplayRequestCode);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithOptions(audioItem.uri,
                                            false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if ((playlist != null)
                            && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete goes to the bound service directly, or as a started DELETE command
                // carrying the URI when it is not bound.
                case 19:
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

                // Play and stream both go through playTrack, which picks the resume position from
                // the cache.
                case 15:
                case 14:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when this row is the current track of the service's playlist;
                // the service is marked active with player type 2 first.
                case 16:
                    boolean playing = (audioService != null)
                            && (playlist != null)
                            && isPlayingThisPlaylist()
                            && playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    playing = (audioService != null)
                            && (playlist != null)
                            && isPlayingThisPlaylist()
                            && playlist.isCurrentIndex(trackIndex);
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind: the current track is seeked to 0; for any row the cache entry's value is
                // reset with setCacheSize(uri, 0), and the rows are redrawn.
                case 18:
                    playing = false;
                    boolean refresh = false;
                    if ((audioService != null)
                            && (playlist != null)) {
                        playing = isPlayingThisPlaylist()
                                && playlist.isCurrentIndex(trackIndex);

                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Asks for track details: the item is stored and progress dialog 3 shown, and
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // A null description means an error toast was shown and nothing is sent; an empty
                // one falls back to the app name.
                case 4:
                    if (shareItemEnabled) {
                        String description = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                description = buildTrackDescription(audioItem);
                            } else {
                                description = null;
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            description = null;
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        Intent sendIntent = null;
                        if (description != null) {
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Groups 1, 3 and 2 ask to set the track as ringtone, alarm or notification sound.
                // The system write-settings permission is asked for first when missing.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemForType(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(1, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemForType(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(3, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setItemForType(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(2, trackIndex);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }

        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Transport buttons: while the service plays this playlist, prev and next are sent to it as
     * commands; otherwise they only move the playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;

            int id = view.getId();

            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(),
                            null,this, audioService.getClass());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",
                            2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {

                    intent = new Intent(audioService.getPauseAction(),
                            null,this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(),
                            null,this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null,this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // the shuffle mode is only computed here, it is not applied
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // new mode with a toast; without a playlist the cycle starts from OFF.
                switch ((playlist != null) ? playlist.repeatMode : playlistRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only when the cache service is bound and reports DOWNLOADING for this URI.
     */
    private boolean isDownloading(String uriStr) {
        return (audioCacheService != null)
                && (audioCacheService.getStatus(uriStr) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Without a bound cache service nothing can be added. With one, a download is offered unless
     * the item is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; STREAMING, for example,
     * still allows it.
     */
    private boolean canAddDownload(String uriStr) {
        CacheItem.CacheStatus status;
        boolean canAdd = false;
        if (audioCacheService != null) {
            canAdd = true;
            status = audioCacheService.getStatus(uriStr);
            switch (status) {
                case QUEUED:
                case DOWNLOADING:
                case DOWNLOADED:
                case PLAYING:
                    canAdd = false;
                    break;
                default:
                    break;
            }
        }
        return canAdd;
    }

    /**
     * Like canAddDownload but with its own exclusions: STREAMING, DOWNLOADING, DOWNLOADED and
     * PLAYING rule streaming out, while QUEUED still allows it.
     */
    private boolean canStream(String uriStr) {
        CacheItem.CacheStatus status;
        boolean canStream = false;
        if (audioCacheService != null) {
            canStream = true;
            status = audioCacheService.getStatus(uriStr);
            switch (status) {
                case STREAMING:
                case DOWNLOADING:
                case DOWNLOADED:
                case PLAYING:
                    canStream = false;
                    break;
                default:
                    break;
            }
        }
        return canStream;
    }

    /**
     * Makes index the playlist's current track, then, if the adapter has an item there and the
     * service is bound, sends a PLAY command with that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);

            // A cache index of 0 or more is sent as SEEK_TO so playback resumes there; -1 from an
            // unbound cache service or a negative index sends no seek.
            int position = -1;
            if (audioCacheService != null) {
                position = audioCacheService.getCacheIndex(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it, so
            // playerConnection fires once it is up.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the text before looking for the view, so it survives rotation even if the view is
     * absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and cache source, then
     * restores the scroll position and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast11969));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
        restoreScrollPosition();

        // Autoplay starts only when the service is stopped, or paused on another playlist, so
        // playback already running this playlist is not restarted. autoPlayTrack is cleared either
        // way; without a bound service it stays for playerConnection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }

    }

    /**
     * Fallback repeat mode for the repeat cycle when no playlist exists, and the mode applied to
     * loaded playlists.
     */
    private static Playlist.RepeatMode playlistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Supplies the shuffle mode applied to playlists built in onCreate and expandPlaylist and to
     * playlists delivered by the manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {   // not yet set
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null ){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Connection for the cache service: on connect it selects the cache files, gives the adapter
     * its cache source and runs a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected and the podcast's own file preloaded; the LOADED
            // broadcast for either name triggers another sync.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11969_cache.dat");

            // Marks the player active only when it is holding this activity's playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the adapter's source are cleared here; audioCacheService keeps its
            // reference until onStop.
            cacheBound = false;
            cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((PlaylistSource) null);
            }
        }
    } ;

    private AudioServiceReceiver serviceReceiver;

    /**
     * Connection for the player service. It reconciles the service's playlist with this one, runs
     * a cache sync, handles any pending autoplay and refreshes the menu.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Three cases: a service with no or an empty playlist takes this one; a service
            // already on the same playlist lends its instance to this activity and the adapter; a
            // service on another playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null)
                        || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }


                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The menu is rebuilt because "go to current track" depends on the service just bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    } ;

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && ! html.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache records of every track in this playlist with the files on disk and with
     * what the audio service is playing. It runs on a background thread and reads playlist and
     * audioService directly, so either may be swapped by the UI thread while it runs. The cache
     * service is read once into a local at the start. It returns true only when at least one
     * record was changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Walks every track of the playlist and records changes; the branch taken depends on
         * whether the player service is bound when the task starts.
         */
        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast11969.this.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                // Storage availability and the download-queue setting are read once per run, not
                // for each track.
                final boolean storageAvailable = StorageUtils.isStorageAvailable();
                final boolean autoSave = StorageUtils.isDownloadQueueEnabled();

                if (audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist the current item is
                    // AudioItem.empty(), which matches no row, so no row is marked as playing.
                    AudioItem currentItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    for (int trackId = 0; trackId < playlistSize; trackId++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(trackId);
                        if (item != null) {
                            String uriStr = item.uri;
                            boolean itemMatchesCurrent = item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uriStr)) {
                                CacheItem cachedItem = audioCacheService.getCacheItem(uriStr);
                                // An auto-saved item whose file is gone (storage missing, no file
                                // name, or file absent) loses its auto-save mark.
                                if (cachedItem.autoSave) {
                                    boolean savedFileAvailable = storageAvailable
                                            && (audioCacheService != null)
                                            && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                    if (!savedFileAvailable) {
                                        audioCacheService.setAutoSave(uriStr, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedFileAvailable = storageAvailable
                                            && (audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                    if (cachedFileAvailable) {
                                        audioCacheService.setAutoSave(uriStr, true);
                                    } else {
                                        audioCacheService.setStatus(uriStr, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cachedItem.status;
                                // Queued items are downloaded only when the download queue is
                                // enabled, and only for remote, non-live items.
                                if (autoSave && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!playlistMatches
                                            || !itemMatchesCurrent) {
                                        audioCacheService.setStatus(uriStr, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (playlistMatches && itemMatchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uriStr, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uriStr, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;

                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uriStr, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. continue skips the change
                    // flag, so an auto-saved item whose file exists, or a record that is neither
                    // auto-saved nor downloaded, leaves changed false.
                    int playlistSize = playlist.size();
                    for (int trackId = 0; trackId < playlistSize; trackId++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(trackId);
                        if (item != null) {
                            String uriStr = item.uri;
                            if (audioCacheService.hasItem(uriStr)) {
                                CacheItem cachedItem = audioCacheService.getCacheItem(uriStr);
                                if (cachedItem.autoSave) {
                                    boolean typeFileAvailable = storageAvailable
                                            && (audioCacheService != null)
                                            && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                    if (!typeFileAvailable) {
                                        audioCacheService.setAutoSave(uriStr, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean typeFileAvailable = storageAvailable
                                            && (audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getFilePath(cachedItem.fileName))).exists();
                                    if (typeFileAvailable) {
                                        audioCacheService.setAutoSave(uriStr, true);
                                    } else {
                                        audioCacheService.setStatus(uriStr, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only for a run that was not cancelled and changed at least one record.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, using and then toggling
     * blinkVisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    /**
     * Shows the player position on the seek bar and time label and re-posts itself every 1000 ms
     * while the service is playing. A position of -1 shows "0:00"; ProgressBar clamps the negative
     * progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    } ;

    /**
     * Receives player broadcasts, but acts only while the service holds this playlist, so another
     * screen's playback does not touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extras are read without being kept; a state change just redraws the rows.
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }

            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is ignored
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // A non-null player error message replaces the track title text and is saved with
                // it.
                final String text = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }

            }
        }
    }

    /**
     * Receives cache broadcasts and keeps the rows and messages in step with downloads, deletions
     * and cache file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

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
                final String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted URI belongs to this playlist;
                // indexOfUri returns -1 otherwise.
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int trackId = playlist.indexOfUri(fromUri);
                        if (trackId != -1) {
                            Toast.makeText(Podcast11969.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // When either of the two cache files selected in cacheConnection finishes loading,
                // a new sync runs and the rows are redrawn; other file names are ignored.
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast11969_cache.dat")) {
                        cacheTask = new CacheSyncTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if ((text != null) && (text.length() > 0)) {
                    Toast.makeText(Podcast11969.this,
                            text,
                            Toast.LENGTH_LONG)
                            .show();
                }

            }

        }
    }


    /**
     * True only when both services and playlist are present and the service's playlist has the
     * same identity as this one.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * From API 23 (M) writing system settings needs Settings.System.canWrite; earlier versions
     * need no separate grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsAndSet(final int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                                startActivityForResult(intent, 50);

                                break;

                            // The negative button shares this listener, so it lands here and
                            // clears the pending request, as cancelling the dialog does.
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE; a null manager
     * counts as a phone being present.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    /**
     * Request code 50 returns from the write-settings screen. Permission is checked again with
     * canWriteSettings rather than resultCode, and the stored request resumes through
     * setItemForType.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        setItemForType(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes are the menu types from setItemForType. A grant calls setAsRingtone
            // with 1 for ringtone, 2 for notification and 4 for alarm; an empty grantResults
            // array, as on cancellation, does nothing.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setAsRingtone(
                            pendingTrackIndex, 1);

                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(
                            pendingTrackIndex, 2);

                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(
                            pendingTrackIndex, 4);

                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared after every permission result, including codes handled by
        // super.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Both ringtone results are received and not acted on.
            if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Receives results from the playlist manager and installs a loaded or expanded playlist, falls
     * back to expansion when nothing was loaded, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds one with the same identity as the current field.
                boolean autoPlayWhenLoaded = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast11969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The delivered playlist takes this screen's repeat and shuffle modes before
                    // it is passed to the service, shown and saved.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();
                    if (autoPlayWhenLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();

            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without savePlaylist, because expandPlaylist asks
                // the manager to save after expanding.
                boolean autoPlayWhenLoaded = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast11969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);

                    refreshAdapter();
                    if (autoPlayWhenLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();

            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name parsed with valueOf, which throws
                // IllegalArgumentException for a name PlaylistStatus does not define.
                String statusStr = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track when it is the same playlist
    private void applyPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist. When the service holds a different
        // playlist identity, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaults();
                // Callers assign the field before calling, so this compares the service's playlist
                // with the new one; when they differ but share an identity, the service's current
                // track is located in the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches what the service
                    // is playing. Otherwise the new list is searched by item and then by URI; for
                    // example a track moved from index 3 to 5 is found at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, is left unapplied.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist copies the service's playback state, so menus that read
                // playlist.state stay correct.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * OK and Cancel share one click listener, so callers tell them apart by the which argument;
     * the cancel listener handles back or an outside tap.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Accepts the ringtone types 1, 2 and 4 that setAsRingtone receives; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress dialog shown while they are
     * fetched; the content is filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    dialog = builder
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;

            case 3:
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; it does so only when a task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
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
     * Dialog 2 is filled from the track info fields; for dialog 3 the fetch for pendingItem starts
     * here, so every showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is marked as showing and its view was inflated.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            TextView tv;
            View headingView;
            View dividerView;
            // A missing or empty title is replaced by the "no title" text; the sections below are
            // hidden with their heading and divider when their value is null or empty.
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText((trackInfoTitle != null)
                        && (trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            dividerView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            dividerView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            dividerView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            dividerView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after layout; a saved offset of 300, for
                    // example, brings the description back to the same place after rotation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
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
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml, which shows
            // empty details at once; assets are opened under the playlist folder; every other item
            // uses MetadataTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(final ShoutcastInfo info) {
                                Podcast11969.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        loadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    public void onTrackInfo(final ShoutcastInfo info) {
                        Podcast11969.this.showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    loadTask = assetTask;
                    try {
                        String path = item.uri;
                        // A non-empty playlist folder is prefixed, so folder "audio" and URI
                        // "t.mp3" open the asset "audio/t.mp3".
                        String valPath = (playlist != null) ? playlist.folder : null;

                        if ((valPath != null) && ! "".equals(valPath)) {
                            path = valPath + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                MetadataTask metadataTask = new MetadataTask(callback);
                loadTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed, again through a posted
            // runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private int displayRotation = -1;
    /**
     * Called from a task callback; the dialog work is posted to the handler so it runs on the main
     * thread. showingTrackInfo must be set before showDialog(2), since onPrepareDialog fills the
     * view only when it is true.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream details, the title becomes the item title, two line separators and the song
     * title, and the stream section lists status, listener counts and bitrate. Otherwise the title
     * is the item's alone and that section is empty.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;

        // info is compared by reference with ShoutcastInfo.empty().
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in a shared preferences file; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", 0);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // One Toast is created and then reused, so quick repeated taps replace its text instead of
        // queuing more toasts.
        if ((text != null) && (text.length() > 0)) {
            if (text != null) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }
    private Toast toast = null;

    /**
     * Saves the first fully visible row, the playlist state and the current track index to this
     * activity's private preferences.
     */
    void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        int listIndex;
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Starts as STREAM and is replaced in onStart by the preference default.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isMounted = true;
        }
        return isMounted;
    }


    /**
     * type is 1 ringtone, 2 notification or 4 alarm. Each failed check shows its own toast:
     * storage not mounted, no playlist, invalid index, live stream, or no phone for a ringtone;
     * otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Podcast11969.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();

                    } else if (!isPhoneAvailable() && type == 1) {
                        Toast.makeText(
                                Podcast11969.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                    } else {

                        Intent intent = new Intent(Podcast11969.this, SetRingtoneService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Podcast11969.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        Podcast11969.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    Podcast11969.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    // type is the permission request code: 1 ringtone, 2 notification, 3 alarm
    private void setItemForType(int type, int trackIndex) {
        // The request is stored first because a permission prompt replies later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Podcast11969.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast11969.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system says an explanation is needed, the dialog comes first, and OK
                // then asks for storage permission with the pending type as request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Podcast11969.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast11969.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {    //permission has already been granted
            // Permission already held, so it proceeds at once; menu type 3 becomes ringtone type
            // 4, matching onRequestPermissionsResult, and the pending request is cleared.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;

                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;

                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Yields "podcast_event", the lower-cased "Podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ("Podcast" + "_event").toLowerCase();
    }

    /**
     * The playlist goes to the manager through its static slot and the intent carries only the
     * SAVE action and file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.action.SAVE",
                null, this, Podcast11969_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11969_playlist.json");
        Podcast11969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers a template playlist with the manager and sends the four resource array ids.
     * SAVE_AFTER_EXPANDING means the result is also written to the JSON file; the spinner runs
     * until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast11969_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast11969/podcast_playlist_28";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11969_Episode";
        Podcast11969_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11969_track_files);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11969_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11969_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11969_track_types);

        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11969_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON, passing the accepted age as MAX_AGE_MILLISECS: 0 or
     * one day from onCreate, one day from onRestart.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11969.PlaylistManager.action.LOAD",
                null, this, Podcast11969_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11969_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, date) uri", leaving out empty parts; for example title T,
     * artist R and uri u give "T (R) u", and a track with no title gives just its URI. The result
     * is wrapped in the listening_to text, so a null item yields that text around an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String str = "";
        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.date;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                str = trackName;
                if (hasAlbum || hasArtist || hasYear) {
                    str = trackName + " (";
                    if (hasAlbum) {
                        str += trackAlbum;
                        if (hasArtist) {
                            str += ", " + trackArtist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(trackYear);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        str += trackArtist;
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(trackYear);
                        str +=  DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    str += ")";
                }
                if (str.length() > 0) {
                    str += " ";
                }
                str += item.uri;
            } else {
                String uriStr = item.uri;
                if ((uriStr != null) && (uriStr.length() > 0)) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

}
