/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, sharing and
 * ringtone setting from buttons, the options menu and per-row context menus. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Podcast12070_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and pushes to the audio service. onStart binds
 * AudioService and AudioCacheService and registers four receivers, and onStop undoes all of it
 * after saving the playlist. Between those two calls the connection callbacks hand the playlist to
 * the service, start a CacheSyncTask and optionally auto-play a track. Track details are fetched
 * by background tasks behind two managed dialogs: id 3 is the progress dialog and id 2 shows the
 * result.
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
 * Acts as its own click listener for the transport buttons and as the episode-click and
 * context-menu listener that PlaylistAdapter calls back.
 */
public class Podcast12070 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /* context menu groups; the first three are also the permission request codes */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Handled ahead of the main switch in onContextItemSelected, because choosing it opens the
     * progress dialog rather than acting on the track straight away.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Request code for the system write-settings screen. It is checked in onActivityResult and
     * kept apart from the group codes 1 to 3, which double as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so it applies to every instance. While it is false, onCreateItemContextMenu leaves
     * out the download and download-and-play entries.
     */
    private static boolean downloadAllowed = true;
    /**
     * Shared by all instances and consulted by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to showTrackTitle. It is saved in instance state under "StatusText" and
     * shown again in onCreate, so an error message survives rotation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBinding becomes true before bindService is called and audioCacheBound becomes true
     * in the callback. onStart checks both, so a second onStart that runs before the connection
     * arrives does not bind twice.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started sync. startCacheSync replaces the reference on each call,
     * and onStop cancels whichever task it holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. It is filled in by the fetch listeners or by
     * showTrackInfo, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched. While it is non-null, a fetch behind dialog 3 is in
     * progress, and onSaveInstanceState stores it as a parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null as soon as a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URL that isNewFailedUrl compares against. It is restored from and saved to the
     * "LastBad7Html" key. It is volatile because task listeners may read it from another thread.
     */
    volatile String lastFailedUrl;
    /**
     * playlistExpandable tells whether the list comes from the playlist manager (load or expand)
     * rather than straight from the resource arrays. configChanging is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean playlistExpandable, autoPlayFirst, configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records that a refresh animation was asked for before the refresh menu item
     * existed, so that onCreateOptionsMenu starts it. needRefresh decides whether that menu item
     * is kept at all.
     */
    private boolean refreshSpinning, needRefresh;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK button and cancel both clear it,
     * and it is saved so that recreation knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistSource listDataSource;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by setCurrentTimeText and showTrackTitle. onStop nulls progressBar and
     * trackTitleView so that the next use looks them up again.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means the theme colour has not been resolved yet. onCreate then fetches it from
     * ActivityUtils.
     */
    int themeColor = -1;
    /**
     * Remember which ringtone action and which row are waiting on a permission or write-settings
     * round trip. -1 in either field means nothing is pending, and each exit path puts both back
     * to -1.
     */
    private int pendingPermissionGroup = -1, pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode. Tapping the repeat indicator several times updates
     * its text instead of stacking new toasts.
     */
    private Toast toast = null;
    private int initialFlags = -536870913, fallbackFlags = -536870913;
    private boolean serviceBound = false, serviceBinding = false;
    private boolean ringtoneAllowed = false, alarmAllowed = false, notificationAllowed = false, shareEnabled = true, shareMenuVisible = true;
    /**
     * Flipped on every run of blinkTask, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Task listeners post their dialog and toast
     * work through it so that the work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the "AutoPlayTrack" launch extra, read only on first creation. -1 means none. It
     * is used up by whichever runs first: the service connection callback or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * When the service connects and a playlist exists, this adopts the service's playlist if it is
     * the same one. Otherwise it gives the service this playlist, but only when the service has
     * none or an empty one. It then starts a cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder rawBinder)
        {
            // The cast relies on the service returning a ServiceBinder. serviceReference.get() can
            // yield null, and the null check on audioService below covers that case.
            ServiceBinder binder = (ServiceBinder)rawBinder;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // playlist is still null while an expandable playlist is loading. In that case this
            // callback only records the binding, and PLAYLIST_LOADED or PLAYLIST_EXPANDED hands
            // the playlist over later.
            if((playlist != null) && (audioService != null))
            {
                Playlist playlist = audioService.getPlaylist();
                if((playlist != null) && (playlist.size() != 0))
                {
                    // The service's instance is adopted so that the list shows the service's
                    // current index and state. When the service holds a different non-empty
                    // playlist, neither side is changed.
                    if(Podcast12070.this.playlist.isSamePlaylist(playlist))
                    {
                        Podcast12070.this.playlist = playlist;

                        // Every place in this activity that hands the service a playlist writes
                        // the same playerType value 2 and marks the service active.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    // The service held no playlist or an empty one, so it takes this activity's
                    // playlist.
                    audioService.setPlaylist(Podcast12070.this.playlist);

                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs after audioService is set, so the sync can mark the current item's playback
                // status. The cache connection also starts a sync, so whichever service connects
                // second syncs with both present.
                startCacheSync();

                // An explicit track index wins over autoPlayFirst. Both are reset so that a later
                // reconnect, such as after onStop and onStart, does not start playback again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // goto_current_track depends on audioService, so onPrepareOptionsMenu has to run
            // again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, this switches it to its data files, reactivates the audio
     * service if it is playing this playlist, gives the adapter the cache as its status source and
     * starts a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder)rawBinder;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is
            // preloaded after it. onStart repeats the same pair of calls when it finds the service
            // already bound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12070_cache.dat");

            if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // recyclerView is set in onCreate, which runs before onStart binds, so it is not null
            // here.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setCacheSource(audioCacheService);

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            // Detaching the cache from the adapter stops rows from asking a disconnected service
            // for their download status.
            listDataSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setCacheSource(null);
        }
    };

    /* toggles the visibility of the current time text */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run shows the view if blinkVisible is true and hides it otherwise, then flips
            // the flag. Starting from false, the runs go hidden, shown, hidden and so on.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and the time text, then schedules itself again
     * 1000 ms later while the service is playing. It stops on its own once playback stops. A
     * position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(progressBar != null)
                {
                    int position = audioService.getPosition();

                    progressBar.setProgress(position);

                    if(position != -1)
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    else
                        setCurrentTimeText("0:00");

                    if(audioService.isPlaying())
                        progressBar.postDelayed(Podcast12070.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12070_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decides with the "material" key whether the parent screen can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken before onStart, which registers all four receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12070_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if(themeColor == -1)
            themeColor = ActivityUtils.getThemeColor(this);

        // A local flag that shadows the field. It also becomes true when a fetch was pending, so
        // that the load below asks for a max age of 0 in either case.
        boolean showingTrackInfo = false;

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showingTrackInfo;

            // The state below is restored so that onPrepareDialog can rebuild dialog 2 or 3 as it
            // was before recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error message back in the title area.
            if(statusText != null)
                showTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation. After rotation the saved state exists and the extra is not
        // read again, so the track is not started a second time.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already working: an expandable playlist asks the manager to load
        // the saved JSON. Otherwise the playlist is built here from the resource arrays and shown
        // at once.
        if(!Podcast12070_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12070_track_types, R.array.Podcast12070_track_files);

            if(playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours, passed to the manager as MAX_AGE_MILLISECS for the
                // saved playlist file.
                long maxAge = 86400000L;

                // 0 is passed instead when the track info dialog was open or being fetched before
                // recreation.
                if(this.showingTrackInfo || showingTrackInfo)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            }
            else //load from the resource files
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // Uses the same id and settings that expandPlaylist gives the manager, so both
                // routes produce playlists with the same identity.
                builder.playlistId = "Podcast12070/podcast_playlist_4";

                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Podcast12070_track_files, R.array.Podcast12070_track_titles, R.array.Podcast12070_track_descriptions, R.array.Podcast12070_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();

                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12070_Episode";
                playlist = expander.build();

                // Creates the adapter on first use and runs any pending auto-play if the service
                // is already bound.
                refreshList();
            }
        }
        else
        {
            // A load or expand started earlier is still running, so no new one is started. The
            // flags are recomputed only on a fresh start, because otherwise they were restored
            // from saved state.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12070_track_types, R.array.Podcast12070_track_files);
                needRefresh = playlistExpandable;
            }

            // Resumes the spinner for an expand still in progress. If the menu item does not exist
            // yet, the request is kept in refreshSpinning.
            if(Podcast12070_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded in lastRotation when the activity is created.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        LayoutInflater inflater;
        ProgressDialog progressDialog;
        Dialog result;

        switch(id)
        {
            case 2:
                /* track info */
                inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this same view each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case 3:
                /* loading track info */
                progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and clears pendingTrackItem so it is not
                        // saved. It also removes dialog 3 so the next showDialog(3) builds a fresh
                        // one. Nothing happens when no task is running.
                        if(currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View view;
        View header;
        TextView textView;

        switch(id)
        {
            case 2: /* track info */
                if(showingTrackInfo && (trackInfoView != null))
                {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        // A missing or empty title falls back to the track_has_no_title string.
                        if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    /* artist */
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);

                        if(view != null)
                            view.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);

                        if(view != null)
                            view.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* album */
                    header = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);

                        if(view != null)
                            view.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);

                        if(view != null)
                            view.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* year */
                    header = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);

                        if(view != null)
                            view.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);

                        if(view != null)
                            view.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* shoutcast metadata */
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);

                        if(view != null)
                            view.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);

                        if(view != null)
                            view.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* description */
                    header = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);

                        if(view != null)
                            view.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description text has been
                            // laid out. trackInfoScrollY is 0 for fresh info and the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);

                        if(view != null)
                            view.setVisibility(View.GONE);

                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3: /* retrieving track info */
                // Live streams are queried with StreamInfoTask, assets in the APK with
                // AssetInfoTask on an opened file descriptor, and anything else with MetadataTask
                // on the uri.
                final AudioItem pendingTrackItem = this.pendingTrackItem;

                if(pendingTrackItem != null)
                {
                    if(pendingTrackItem.type.isLiveStream())
                    {
                        /* stream */
                        if(isNewFailedUrl(pendingTrackItem.uri))
                        {
                            this.pendingTrackItem = pendingTrackItem;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                public void onTrackInfo(ShoutcastInfo info)
                                {
                                    if(info != null)
                                        showTrackInfo(pendingTrackItem, info);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;

                            streamTask.execute(new String[]{pendingTrackItem.uri});
                        }
                        else
                        {
                            showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackItem = pendingTrackItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            // The fields are cleared at once. All dialog changes are posted
                            // through handler so that they run on the thread that owns the
                            // activity's views.
                            public void onTrackInfo(final String title, final String album, final String artist, final String year)
                            {
                                currentTask = null;
                                Podcast12070.this.pendingTrackItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            // An empty title tag gives the playlist title; the
                                            // description is the playlist item's.
                                            trackInfoTitle = title.length() > 0 ? title : pendingTrackItem.title;
                                            trackInfoYear = year;
                                            trackInfoDescription = pendingTrackItem.description;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if(pendingTrackItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;

                            try
                            {
                                String fn = pendingTrackItem.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                // Asset names are relative to the playlist folder. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
                                // or empty folder uses the uri alone.
                                if(path != null && !"".equals(path))
                                    fn = path + '/' + fn;

                                // openFd throws IOException when the asset cannot be opened. The
                                // catch below then clears the fetch state, removes the progress
                                // dialog and shows an error toast.
                                AssetFileDescriptor afd = getAssets().openFd(fn);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();

                                currentTask = null;
                                this.pendingTrackItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            Toast.makeText(Podcast12070.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            currentTask = metadataTask;

                            metadataTask.execute(new String[]{pendingTrackItem.uri});
                        }
                    }
                }
                else if(handler != null)
                {
                    // Dialog 3 was prepared with no item to fetch, so it is removed again and an
                    // error toast is shown.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);

                            Toast.makeText(Podcast12070.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running metadata task and drops references so that late results do nothing
        // here.
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service exists and holds a playlist that isSamePlaylist accepts as
        // this one. The receivers and the prev and next buttons use this to decide whether to
        // control the service.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result starts as true. Cases that do not handle the item set it to false so that the
        // superclass gets the item in the return below.
        boolean result = true;

        switch(item.getItemId())
        {
            case R.id.preferences:
                Intent newIntent = new Intent(this, PodcastPreferences.class);

                startActivity(newIntent);

                break;

            case R.id.stop:
                // Stop is sent as a startService command built from the service's own stop action
                // and class.
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;

            case R.id.refresh:
                // The scroll position is saved first, so that refreshList can restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_on:
                // Shuffle items are not handled here. Returning false passes them on to the
                // superclass.
                result = false;

                break;

            case R.id.shuffle_mode_off:
                result = false;

                break;

            // The repeat items need a playlist. Without one they return false and fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;

                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;

                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;

                break;

            case R.id.share: //the user wants to tell others
            {
                // Builds the share text. When the service is active it uses listening_to with the
                // now-playing text, skipped when empty or equal to no_track, and appends the
                // current item's uri after a space. For example, "Track A" with uri u gives
                // listening_to("Track A") + " u". Otherwise it uses the selected list item, and
                // the app name when nothing else applies.
                String text = "";
                if((audioService != null) && audioService.isActive()) //something is playing
                {
                    //first entry: now playing text
                    String s = audioService.getNowPlayingText();

                    if((s != null) && (s.length() > 0) && (!s.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, s);

                    //second entry: url
                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null)
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1)) //selected something in the list
                {
                    text = buildShareText(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                    text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                break;
            }
            case R.id.goto_current_track:
                // Needs the service to be playing this playlist with a current index. Otherwise a
                // toast explains that there is no current track.
                if((playlist == null) || (audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()) || (playlist.getCurrentIndex() == -1)))
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    break;
                }

                Intent intent = new Intent(this, Podcast12070_Episode.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());

                // The playlist is handed over through the manager's static setter before the
                // episode screen starts, and the screen is given the index as TRACK_INDEX.
                Podcast12070_PlaylistManager.setCurrentPlaylist(playlist);

                startActivity(intent);

                break;

            default:
                result = false;
        }

        // Handled items return true without calling the superclass. Unhandled ones return whatever
        // the superclass decides.
        return (result || (super.onOptionsItemSelected(item)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        //Create the menu from the XML resource
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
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

        // Now that the refresh item exists, a spin that was asked for earlier through
        // refreshSpinning can start.
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The goto_current_track item is visible only while the service plays this same playlist
        // and a current index is set.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null)
        {
            boolean visible = false;

            if((playlist != null) && (audioService != null))
            {
                boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                int n = playlist.getCurrentIndex();

                if(b && (n != -1))
                    visible = true;
            }
            item.setVisible(visible);
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        /* load the ad */
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        Intent i;

        if(v != null)
        {
            switch(v.getId())
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        // Play always hands the service this playlist first. It then asks for the
                        // playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                        startService(i);

                        String eventName = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if(audioService != null)
                    {
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }

                    break;

                case R.id.stop:
                    if(audioService != null)
                    {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }

                    break;

                case R.id.prev:
                    // When the service is playing this playlist, the request goes to the service.
                    // Otherwise only the list selection moves and the rows are redrawn, without
                    // starting playback. Without a playlist a toast is shown.
                    if(isPlayingPlaylist())
                    {
                        i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    else if(playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;

                case R.id.next:
                    if(isPlayingPlaylist())
                    {
                        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    else if(playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;

                case R.id.indicator_shuffle:
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        getString(R.string.audio_shuffle_is_on);
                    else
                        getString(R.string.audio_shuffle_is_off);

                    break;

                case R.id.indicator_repeat:
                    // Each tap moves the repeat mode one step round a cycle, OFF to ONE_TRACK to
                    // ALL_TRACKS and back to OFF, and shows the matching toast. For example,
                    // ONE_TRACK becomes ALL_TRACKS with repeating_all_songs. Without a playlist
                    // the cycle starts from getRepeatMode, which is OFF.
                    switch((playlist != null) ? playlist.repeatMode : getRepeatMode())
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

                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list scroll position so that restoreListPosition can return to it.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called for a configuration change after onStop and before onDestroy, so configChanging
        // stays true until the next onPause.
        configChanging = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When the screen comes back from the stopped state, it asks the manager for the playlist
        // status. EXPANDED starts a new expand instead of a load. SAVED reloads the file with the
        // 24-hour max age. Any other status changes nothing.
        if(playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast12070_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running. onCreate then sees it and restores the pending
        // item.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved and onCreate uses the default of 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if(view != null)
                {
                    int y = view.getScrollY();

                    trackInfoScrollY = y;
                    outState.putInt("TrackInfoScrollY", y);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode preference may have changed on the preferences screen, so it is read again
        // on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The serviceBinding flag prevents a second bind while the first connection is still on
        // its way. The bind intent carries the START action and player type 2.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!audioCacheBound && !audioCacheBinding)
        {
            audioCacheBinding = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound. A started service keeps running after
            // onStop unbinds it, so downloads can go on in the background.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(audioCacheBound && (audioCacheService != null))
        {
            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.preloadFile("Podcast12070_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and nulls the field, so registrations do not pile up.
        if(audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");

            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already saving or
        // expanding.
        if(playlistExpandable && (!Podcast12070_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter is detached from the cache service before it is released below. requestSave
        // is given audioCacheService while the field is still set, because it is cleared to null
        // afterwards.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
            adapter.setCacheSource(null);

        AudioCacheService.requestSave(this, audioCacheService);

        if(audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, the pending ringtone request is retried only
        // if the permission is now granted. Otherwise it is dropped.
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if((pendingPermissionGroup != -1) && (pendingPermissionItem != -1))
                    requestSetRingtone(pendingPermissionGroup, pendingPermissionItem);
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different playlist, the method
     * returns and leaves the service alone. If the service holds another instance of the same
     * playlist, the current position is carried over to the new instance.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.getDefaults();

                if(servicePlaylist != newPlaylist)
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's stored index is used when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // identity and then by uri. For example, an item that moved from index 3 to
                    // index 5 after an expand is found at 5.
                    if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that was not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied so the context menu, which reads playlist.state, reflects what the
                // service is doing.
                newPlaylist.state = audioService.getState();
            }

            // This is reached when the service had no playlist, the same instance or a matching
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void savePlaylist()
    {
        // The playlist goes through the manager's static setter, and the SAVE intent carries only
        // the JSON file name to write.
        Intent saveIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.action.SAVE", null, this, Podcast12070_PlaylistManager.class);
        saveIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12070_playlist.json");

        Podcast12070_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();

        if(cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the check always passes. From API 23 on, Settings.System.canWrite decides.
        return ((Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this));
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone. Only a device that reports PHONE_TYPE_NONE
        // counts as not a phone.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    public final void onEpisodeClick(int index)
    {
        // Negative indexes are ignored. Otherwise the episode screen is opened for the index
        // through AdLoader.showThen, with AdLoadCallback holding the intent.
        if(index < 0)
            return;

        Intent i = new Intent(this, Podcast12070_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", index);

        Podcast12070_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, i));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);

        if(item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null)
        {
            // True when this row is the service's current item in the same playlist, whether or
            // not audio is actually playing.
            boolean playing = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

            // This branch covers remote items that are not cached. Its entries depend on the cache
            // status of the uri.
            if((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isFileCached(item.uri))
            {
                CacheItem.CacheStatus status;

                if(downloadAllowed)
                {
                    status = audioCacheService.getStatus(item.uri);

                    // Download entries are offered only when the uri is not queued, downloading,
                    // downloaded or playing. Download-and-play is also left out while the uri is
                    // streaming.
                    if((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
                    {
                        if(audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);

                        menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if(audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                    menu.add(CONTEXT_MENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);

                status = audioCacheService.getStatus(item.uri);

                if((status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING))
                    menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);

                if(playing && audioService.isPlaying())
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

                // Stop is offered for the current item while it plays or is paused, and Rewind
                // only when the position is past 0. For other rows Rewind appears when the cache
                // index, which playTrack sends as SEEK_TO, is greater than 0.
                if(playing && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

                    if((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                else if(audioCacheService.getCacheIndex(item.uri) > 0)
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
            else
            {
                // Local or cached items use the playback state that applyPlaylistToService copied
                // from the service onto the playlist.
                AudioService.PlaybackState audioState = playlist.state;

                // Play is offered unless this row is the current one and its state is Playing.
                if(!playing || (audioState != AudioService.PlaybackState.Playing))
                    menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);

                if(playing)
                {
                    if((audioState == AudioService.PlaybackState.Playing) || (audioState == AudioService.PlaybackState.Preparing))
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

                    if(audioState != AudioService.PlaybackState.Stopped)
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

                    if((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                else if(audioCacheService.getCacheIndex(item.uri) > 0)
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);

                if((item != null) && audioCacheService.isFileCached(item.uri))
                    menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }

        if(shareEnabled)
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == -1)
            return (super.onContextItemSelected(item));

        int groupId = item.getGroupId();

        if(groupId == CONTEXT_MENU_TRACK_INFO)
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);

                if(audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    // onPrepareDialog then starts the fetch for pendingTrackItem.
                    showDialog(3); /* progress dialog while the track info is fetched */
                }
            }

            return true;
        }

        Intent intent;

        switch(groupId)
        {
            case CONTEXT_MENU_RINGTONE:
                // Ringtone, notification and alarm are gated by their allowed flags. When system
                // settings cannot be written, the user is first sent to the write-settings screen
                // and the action resumes in onActivityResult.
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                        requestSetRingtone(CONTEXT_MENU_RINGTONE, id);
                    else
                        requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE, id);
                }

                break;

            case CONTEXT_MENU_NOTIFICATION:
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                        requestSetRingtone(CONTEXT_MENU_NOTIFICATION, id);
                    else
                        requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION, id);
                }

                break;

            case CONTEXT_MENU_ALARM:
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                        requestSetRingtone(CONTEXT_MENU_ALARM, id);
                    else
                        requestWriteSettingsThenSet(CONTEXT_MENU_ALARM, id);
                }

                break;

            case CONTEXT_MENU_SHARE:
                if(shareEnabled)
                {
                    String text = "";
                    intent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if(audioItem != null)
                        {
                            text = buildShareText(audioItem);

                            if(text.length() == 0)
                                text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(intent != null)
                        startActivity(intent);
                }

                break;

            case CONTEXT_MENU_DOWNLOAD:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        Intent i;

                        // Without a bound cache service, the download is asked for through a
                        // DOWNLOAD intent sent with startService. Otherwise the service method is
                        // called directly. Either way autoplay is false.
                        if(audioCacheService == null)
                        {
                            i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        else
                            audioCacheService.startDownload(audioItem.uri, false);
                    }
                }

                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each download-and-play gets a fresh request code, so its PendingIntent
                        // is not taken as equal to an earlier one for another track.
                        int requestCode = RequestCodes.next();

                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);

                        if(playIntent != null)
                        {
                            Intent i;

                            if(audioCacheService == null)
                            {
                                i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(i);
                            }
                            else
                                audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, playIntent);

                            // Shown only when no play PendingIntent could be built.
                            String eventName = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case CONTEXT_MENU_CANCEL:
                if((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;

            case CONTEXT_MENU_DELETE:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if(audioItem != null)
                    {
                        if(audioCacheService == null)
                        {
                            intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                            audioCacheService.deleteCached(audioItem.uri);
                    }
                }

                break;

            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
            {
                playTrack(id);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                break;
            }

            case CONTEXT_MENU_PAUSE:
                // Pause and Stop act only on the service's current item in this playlist.
                // Otherwise the selection is ignored.
                if((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }

                break;

            case CONTEXT_MENU_STOP:
                if((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id))))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                break;

            case CONTEXT_MENU_REWIND:
                // For the current item the service seeks to 0, and setCacheSize is called with 0
                // for the uri. For other rows only setCacheSize is called. The rows are redrawn
                // whenever either call was made.
                if((audioService != null) && (playlist != null))
                {
                    boolean result = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(id)))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                            audioCacheService.setCacheSize(playlist.getUri(id), 0);
                        result = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setCacheSize(playlist.getUri(id), 0);
                        result = true;
                    }

                    if(result)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            default:
                return (super.onContextItemSelected(item));
        }

        return true;
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        // Uses flag 0, so PendingIntent.getService reuses an existing PendingIntent with the same
        // request code and matching intent.
        Intent playIntent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        // The PLAY intent carries the index, player type 2, the playlist id and the manager's
        // action prefix, plus the title when it is not empty. It also carries a nested
        // PendingIntent wrapping the manager's load intent for the saved JSON file, with its own
        // request code.
        Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);

        if(playlist != null)
            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast12070_PlaylistManager.getActionPrefix());

        if((title != null) && !title.isEmpty())
            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);

        Intent loadIntent = Podcast12070_PlaylistManager.createLoadIntent(context, "Podcast12070_playlist.json");
        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return i;
    }

    /**
     * The selection is updated even without a service. Playback starts only when the adapter can
     * resolve the row and the service is bound.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if(adapter != null)
            audioItem = adapter.getItem(index);

        if((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);

            // A cache index of 0 or more is sent as SEEK_TO so that playback resumes from the
            // stored position for that uri.
            if(audioCacheService != null)
            {
                int seekTo = audioCacheService.getCacheIndex(audioItem.uri);

                if(seekTo >= 0)
                    i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
            }
            startService(i);

            // The title view will be looked up again the next time a status text is shown.
            trackTitleView = null;

            // If the service was not bound, the play intent is used to bind it as well, so the
            // connection callback still runs.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // The mode is applied to the service and the playlist and stored under REPEAT_MODE, using
        // the enum name, in a shared preferences file. commit writes it synchronously. A non-empty
        // text is shown in the reused toast.
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if(ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if((text != null) && (text.length() > 0))
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reconciles cache records with the playlist and the files on disk, and reports whether any
     * record changed. When the audio service is bound it also fixes the playback status on cache
     * entries: stale PLAYING or STREAMING becomes STOPPED, and the current item takes its live
     * state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean didSomething = false;
            // A local copy, since onStop may clear the field while this runs.
            final AudioCacheService audioCacheService = Podcast12070.this.audioCacheService;

            if((playlist != null) && (audioCacheService != null))
            {
                boolean canRead = StorageUtils.isStorageAvailable();
                boolean downloadQueueEnabled = StorageUtils.isDownloadQueueEnabled();

                if(audioService != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not playing this playlist, the comparison is made
                    // against AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    for(int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if(audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);

                                // autoSave items lose autoSave when storage cannot be read or the
                                // file is gone. DOWNLOADED items without autoSave gain it when the
                                // file exists, and are reset to NONE otherwise.
                                if(cacheItem.autoSave)
                                {
                                    /* the downloaded file has gone missing */
                                    if(!(canRead && isCachedFilePresent(audioCacheService, cacheItem.fileName)))
                                    {
                                        audioCacheService.setAutoSave(key, false);
                                        didSomething = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if(canRead && isCachedFilePresent(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setAutoSave(key, true);
                                    else
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    didSomething = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued remote, non-live items restart their download while the
                                // download queue is enabled.
                                if(downloadQueueEnabled && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if(item.isRemote() && !item.type.isLiveStream())
                                        audioCacheService.startDownload(item.uri, false);
                                }
                                else if(((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (!playingPlaylist || !isCurrentItem))
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    didSomething = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing and PAUSED while paused. In any other state, continue skips
                            // it without counting it as a change.
                            if(playingPlaylist && isCurrentItem)
                            {
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    else
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                }
                                else
                                {
                                    if(!audioService.isPaused())
                                        continue;

                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run. Items that need no change
                    // are skipped with continue so that they do not count as changes.
                    for(int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if(item != null)
                        {
                            String key = item.uri;

                            if(audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);

                                if(cacheItem.autoSave)
                                {
                                    if(canRead && isCachedFilePresent(audioCacheService, cacheItem.fileName))
                                        continue;

                                    audioCacheService.setAutoSave(key, false);
                                }
                                else
                                {
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;

                                    if(canRead && isCachedFilePresent(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setAutoSave(key, true);
                                    else
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }

            return (Boolean.valueOf(didSomething));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean didSomething = (Boolean)result;

            // The list is redrawn only when the task was not cancelled and changed at least one
            // record.
            if((!isCancelled()) && didSomething)
            {
                if(recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * STATUS_CHANGE redraws the rows and DELETED shows a toast when the uri belongs to this
         * playlist. LOADED for either cache file runs a new sync and redraws, and ERROR shows its
         * message when it is not empty.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String fromUri;

            if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                    playlist.indexOfUri(fromUri);
            }
            else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                final String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if((filename != null) && (filename.length() > 0))
                {
                    if(playlist != null)
                        if(playlist.indexOfUri(filename) != -1)
                            Toast.makeText(Podcast12070.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");

                // Only the two cache files this screen selected in switchFile and preloadFile
                // trigger a new sync.
                if((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast12070_cache.dat")))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                if((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast12070.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not change this list.
            if(!isPlayingPlaylist())
                return;

            if("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if(progressBar != null)
                {
                    // The seek bar and the time text take the SEEK_POSITION value, which is 0 when
                    // the extra is missing.
                    int rawPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(rawPosition);

                    setCurrentTimeText(TimeFormatter.formatTime(rawPosition));
                }
            }
            else if("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                /* the title for the now-playing screen has changed */
            }
            else if("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");

                // Playback errors are shown in the title area and kept in statusText, so they
                // survive recreation.
                if(message != null)
                    showTrackTitle(message);
            }
        }
    }

    private void showTrackTitle(String text)
    {
        // Remembered for onSaveInstanceState even when the view cannot be found.
        statusText = text;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int lightMutedSwatchColor, int lightMutedSwatchTitleTextColor)
    {
        // -1 means no swatch colour was found, and the previous toolbarColor is kept.
        if(lightMutedSwatchColor != -1)
            toolbarColor = lightMutedSwatchColor;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid item, not a live
     * stream, and a phone device for the ringtone type. Each failure shows a toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the ringtone type.
     * Notification and alarm sounds are allowed on non-phone devices.
     */
    private void setAsRingtone(int pos, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(pos))
                    item = playlist.getItem(pos);

                if(item != null)
                {
                    if(item.type.isLiveStream())
                        Toast.makeText(Podcast12070.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else
                    {
                        if(!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE))
                            Toast.makeText(Podcast12070.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(Podcast12070.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Podcast12070.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Podcast12070.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException, and setAsRingtone passes only these three.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;

                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * Records the pending group and row first. Without storage permission, it asks for it with the
     * group code as the request code, after a rationale dialog when the platform wants one, and
     * the work continues in onRequestPermissionsResult. With permission it maps the group to a
     * RingtoneManager type, sets the sound and clears the pending pair.
     */
    private void requestSetRingtone(int permissionGroup, int pos)
    {
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = pos;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group is used here. It still equals permissionGroup,
                                // because the dialog opens right after it is recorded.
                                ActivityCompat.requestPermissions(Podcast12070.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);

            return;
        }

        switch(permissionGroup)
        {
            case CONTEXT_MENU_RINGTONE:
                setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);

                break;

            case CONTEXT_MENU_NOTIFICATION:
                setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case CONTEXT_MENU_ALARM:
                setAsRingtone(pos, RingtoneManager.TYPE_ALARM);

                break;

            default:
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * A confirming dialog leads to the system screen that grants write-settings access to this
     * package. onActivityResult then retries with the pending pair, and Cancel or dismissing the
     * dialog clears it.
     */
    private void requestWriteSettingsThenSet(final int permissionGroup, int pos)
    {
        pendingPermissionGroup = permissionGroup;
        pendingPermissionItem = pos;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }

                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;

                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        // The same listener handles both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context menu group. A grant applies the matching sound type to
        // the stored row. The pending pair is cleared after every result, including unknown codes
        // passed to the superclass.
        switch(requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);

                break;

            case CONTEXT_MENU_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case CONTEXT_MENU_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever parts are present and wraps it in
     * listening_to. For example, title T, artist A and album B with no date give "T (A, B) u". A
     * date alone gives "T (date) u". With no title only the uri is used, and with neither an empty
     * string is wrapped.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        String s;
        boolean artist, album, year;
        String v;
        Date d;

        if(item != null)
        {
            s = item.title;

            if((s != null) && (s.length() > 0))
            {
                artist = ((item.artist != null) && (item.artist.length() > 0));
                album =  ((item.album != null) && (item.album.length() > 0));
                year = ((item.date != null) && (item.date.length() > 0));

                if(artist || album || year)
                {
                    v = s;
                    v += " (";

                    if(artist)
                    {
                        v += item.artist;

                        if(album)
                            v += ", " + item.album;

                        if(year)
                        {
                            // The item's date string goes through DateParser and is formatted as
                            // an abbreviated date for the current locale.
                            d = DateParser.parse(item.date);
                            v += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(album)
                    {
                        v += item.album;

                        if(year)
                        {
                            d = DateParser.parse(item.date);
                            v += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(year)
                    {
                        d = DateParser.parse(item.date);
                        v += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    v += ")";
                    s = v;
                }

                if(s.length() > 0)
                    s += " ";

                s += item.uri;
                text = s;
            }
            else if((item.uri != null) && (item.uri.length() > 0))
                text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private static String getEventName()
    {
        // The prefix is always lower-cased, so this returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName)
    {
        // Returns false for a missing service or a null or empty name. Otherwise it checks whether
        // the file exists at the path the cache service reports for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work: the progress dialog is removed,
     * the trackInfo fields are filled from the item and the stream info, and dialog 2 opens.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        currentTask = null;
        pendingTrackItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast;

                    // ShoutcastInfo.empty() is compared by reference, so only that instance counts
                    // as "no metadata".
                    if((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String nl = System.getProperty("line.separator");

                        // A non-empty song title is added below the item title after a blank line.
                        // Otherwise the item title is used alone.
                        if(info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();

                        // The metadata block has five lines: online or offline status (any
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));

                        shoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    /* shoutcast metadata */
                    trackInfoShoutcast = shoutcast;

                    // Stream details have no artist, album or year, so those sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); /* this shows the track info dialog */
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewFailedUrl(String url)
    {
        // True for any non-null URL that differs from lastFailedUrl. While lastFailedUrl is null,
        // every non-null URL counts as new.
        return ((url != null) && !url.equals(lastFailedUrl));
    }

    /**
     * LOADED and EXPANDED both replace the playlist, apply repeat OFF and the shuffle mode, and
     * hand it to the service. NOT_LOADED starts an expand instead. An expanding error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, because it compares against the previous
                // playlist. A service with no playlist counts as playing this one.
                boolean playingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast12070_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshList();
                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was loaded, so one is built by expanding from the
                // resource arrays.
                expandPlaylist();
            }
            else if("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast12070_PlaylistManager.getCurrentPlaylist();

                if(expandedPlaylist != null)
                {
                    playlist  = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    // No save here, since expandPlaylist already asked the manager to save after
                    // expanding.
                    refreshList();

                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is stopped even when no expanded playlist was returned.
                stopRefreshAnimation();
            }
            else if("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");

                if(text != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant of the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;

                        default:
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and updates it after that, then restores the saved scroll
     * position. When the service is bound, a pending auto-play starts only if the service is
     * stopped, or paused on another playlist.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12070));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }

        restoreListPosition();

        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    playTrack(autoPlayTrack);
                // autoPlayTrack is used up even when the service was busy and nothing started. For
                // example, with autoPlayTrack 4 and the service playing this playlist, the value
                // becomes -1 without playing.
                autoPlayTrack = -1;
            }
            else if(autoPlayFirst)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    playTrack(0);
            }
            else
                return;

            autoPlayFirst = false;
        }
    }

    private void startRefreshAnimation()
    {
        // If the refresh item does not exist yet, refreshSpinning records the request so that
        // onCreateOptionsMenu can start the spin.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Puts an empty expander-built playlist with this screen's id and settings in the manager's
     * static slot. It then sends the resource array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING so that the manager fills and saves the playlist. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12070_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Podcast12070/podcast_playlist_4";

        expander.expandMode = Playlist.ExpandMode.MANUAL;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12070_Episode";
        Podcast12070_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12070_track_files);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12070_track_titles);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12070_track_descriptions);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12070_track_types);
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12070_playlist.json");
        expandIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the JSON file. The answer comes back as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12070.PlaylistManager.action.LOAD", null, this, Podcast12070_PlaylistManager.class);

        i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12070_playlist.json");
        i.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is stored. When no row is fully visible, -1 is stored as
            // 0. The player state and current track are saved next to it under their own keys.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(pos == -1) // nothing visible
                pos = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if(preferences != null)
            {
                SharedPreferences.Editor ed = preferences.edit();

                if(ed != null)
                {
                    ed.putInt("listIndex", pos);

                    if(playlist != null)
                    {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Only listIndex is read back here, with 0 as the default when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if(preferences != null)
        {
            int nPos = preferences.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(nPos);
        }
    }
}
