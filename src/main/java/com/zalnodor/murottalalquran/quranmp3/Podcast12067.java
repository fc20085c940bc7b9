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
 * Receives the player control buttons through onClick, and row taps and row long-press menus
 * through the two PlaylistAdapter callbacks. The adapter built in refreshAdapter receives this
 * activity for those callbacks.
 */
public class Podcast12067
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.EpisodeClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Read only by onCreateItemContextMenu, where it gates the two download entries; the
     * cancel-download and stream entries are added regardless of it.
     */
    private static boolean cacheMenuEnabled = true;          // Set to false to disable cache-related context menu items

    /**
     * A single instance shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing the "material" argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The
     * GETTING_TRACK_INFO progress dialog is shown while a background task fetches metadata; once
     * the result is posted back, it is removed and replaced by the TRACK_INFO dialog.
     */
    private static final int DIALOG_RESOURCE_TRACK_INFO = 2;
    private static final int DIALOG_RESOURCE_GETTING_TRACK_INFO = 3;

    /**
     * Matched in onActivityResult when the system write-settings screen opened by
     * requestWriteSettingsPermission returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;     // Permission to modify system settings

    // Context menu groups; the ringtone groups double as permission request codes
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * Each value here is a context menu group id, and the menu item id carries the playlist
     * position, so onContextItemSelected can map any entry back to an action and an episode. These
     * values are separate from the dialog ids above, so sharing 2 and 3 with them causes no clash.
     */
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_SHARE = 4;
    private static final int REQUEST_CODE_TRACK_INFO = 6;
    private static final int REQUEST_CODE_DOWNLOAD_AND_PLAY = 11;
    private static final int REQUEST_CODE_DOWNLOAD_ONLY = 12;
    private static final int REQUEST_CODE_CANCEL_DOWNLOAD = 13;
    private static final int REQUEST_CODE_STREAM = 14;
    private static final int REQUEST_CODE_PLAY = 15;
    private static final int REQUEST_CODE_PAUSE = 16;
    private static final int REQUEST_CODE_STOP = 17;
    private static final int REQUEST_CODE_REWIND = 18;
    private static final int REQUEST_CODE_DELETE = 19;

    /**
     * Name of the JSON file that the playlist manager loads from, saves to and writes after
     * expanding; buildPlayIntent also places it in the reload intent handed to the audio service.
     */
    private static final String PLAYLIST_FILENAME = "Podcast12067_playlist.json";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; renaming a key on one
     * side silently loses that piece of state after rotation or process recreation.
     */
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_BUNDLE_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_BUNDLE_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_PENDING_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";

    /**
     * Kept in a field so onSaveInstanceState can store it and onCreate can show it again after
     * recreation.
     */
    private String statusText;                        // Status for display in the track title view
    /**
     * Set by audioServiceConnection and cleared only in onDestroy. Callers check it for null
     * because binding is asynchronous and the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBindRequested is set as soon as bindService is called, and audioCacheBound only
     * when the connection arrives. onStart tests both so it does not bind twice while a connection
     * is pending, and onStop clears both after unbinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started sync task; startCacheSync replaces it on each call, and
     * onStop cancels only the task held here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;                             // Scroll position for track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the episode whose details are being fetched, and pendingTask is the task
     * fetching them. pendingItem is saved in the bundle so it is available again after recreation.
     * Both are cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    // Previous bad HTML from which we recently got track info (null if none)
    volatile String lastBadHtml;

    /**
     * When true, the playlist comes from the manager service through load, expand and save
     * requests, and a refresh item is offered. When false, onCreate builds the playlist directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the first track once both the playlist and the audio service exist.
     * onCreate clears it, and the service connection and refreshAdapter each consume it at most
     * once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Created in onCreate; the layout manager is both the source and the target of the list
     * position saved in preferences.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; it is non-null only after
     * onCreateOptionsMenu has kept the refresh item because needRefreshAction was set.
     */
    private MenuItem m_RefreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
     * and the flag survives recreation through the bundle.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers reset it,
     * and it is saved so that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistSource cacheSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate reads the theme color index, which is later passed to
     * ActivityUtils.getAppName when building fallback share text.
     */
    int themeIndex = -1;
    private int pendingRequestGroup = -1;             // The request group and id for...
    private int pendingRequestId = -1;                // ...the permission request that is pending approval, or -1
    /**
     * Replaced in onStart by the default play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by setRepeatMode, so repeated taps on the repeat indicator update one
     * toast rather than creating a new one each time.
     */
    private Toast toast = null;
    private int lastSeekX = -536870913;
    private int lastSeekY = -536870913;
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * The three ringtone flags gate the matching actions in onContextItemSelected. The two share
     * flags control the Share entry in the row context menu and in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and the field
     * returns to -1 once the request is handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it reconciles the two playlists. If the
     * service already holds this playlist, the activity adopts the service's copy. If the service
     * holds none, it is given ours. If it holds a different non-empty playlist, neither side
     * changes. A cache sync and any pending auto-play follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            isPlayerControlsEnabled();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's playlist, which has an up-to-date track status.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter may still hold the old instance, so it is pointed at the
                        // service's playlist as well.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();
                // Runs after the playlist is settled, so the sync compares cache entries against
                // the playlist that the service is using.
                startCacheSync();

                // Check for pending auto-play
                if (autoPlayTrack >= 0)
                {
                    // An explicit track from the launch intent takes priority over the generic
                    // pending flag. Both are cleared so auto-play happens only once, even if the
                    // service reconnects.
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

            // Rebuilds the options menu so that onPrepareOptionsMenu can show the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
        }
    };

    /**
     * Connection to the download cache service. It selects the shared "audio_cache.dat" file,
     * preloads this podcast's "Podcast12067_cache.dat", gives the service to the adapter as its
     * cache source and starts a sync. A later LOADED broadcast for either file starts another
     * sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12067_cache.dat");
            isCacheEnabled();

            // Marks the playback service active only when it holds this activity's playlist,
            // leaving playback of another playlist untouched.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            cacheSource = null;
            isCacheEnabled();

            // Tell the adapter that the cache service is gone.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(null);
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so two runs make one
     * full blink; timeBlinkVisible records which state the next run applies.
     */
    private BlinkTimer timeCurrentBlinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Blink the time display
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        }
    );

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service reports
     * playing. The chain ends once playback stops, and it also ends when there is no seek bar. A
     * position of -1 is passed to the bar unchanged, and the time text shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText(formatElapsedTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }

                    // Keep updating once a second while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast12067.this.seekBarUpdater, 1000L);
                    return;
                }
                isPlayerControlsEnabled();
            }
        }
    };

    /**
     * Get a PendingIntent that can be used to play the specified track.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned unchanged, and intent equality ignores extras. Callers therefore pass a
        // fresh code from RequestCodes.next to keep each track's extras distinct.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Get an Intent that can be used to play the specified track.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        // Builds the service start intent with the track index, the player type, the playlist id
        // (only when a playlist is given), the manager's action prefix and the title (only when
        // non-empty). It also nests a PendingIntent wrapping the manager's load intent, so the
        // audio service can trigger a playlist reload by itself. That inner PendingIntent gets its
        // own fresh request code.
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast12067_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);

        // Also set the PendingIntent the service can use to reload the playlist
        Intent loadIntent = Podcast12067_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one episode: the title, then the artist, album and short date in
     * parentheses for whichever are present, then the URI, all wrapped in the listening_to string.
     * For title "Ep 1", album "Juz 1", no artist or date and URI u, the inner text is "Ep 1 (Juz
     * 1) u". Without a title only the URI is used, and a null item gives an empty inner text.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title
                // becomes "title uri" with no empty "()".
                if (haveArtist || haveAlbum || haveYear)
                {
                    String details = title + " (";
                    // The separators depend on which field comes first: the artist leads with
                    // album and date after commas, the album leads when there is no artist, and
                    // the date stands alone otherwise.
                    if (haveArtist)
                    {
                        details = details + artist;
                        if (haveAlbum)
                            details = details + ", " + album;
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            // The date string is parsed by DateParser and then formatted for the
                            // current locale with abbreviated names.
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveAlbum)
                    {
                        details = details + album;
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (haveYear)
                    {
                        Date date = DateParser.parse(year);
                        details = details + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    title = details + ")";
                }
                result = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a ringtone: records the pending group and item, then asks for storage
     * permission, showing an explanation dialog first when the system says one is needed. If
     * permission is already granted, it calls setAsRingtone right away. When a request is sent,
     * the pending fields stay set until onRequestPermissionsResult reads pendingRequestId and
     * clears them.
     */
    private void requestStoragePermissionAndSet(int requestGroup, int id)
    {
        // Save the group and item identifiers so we can continue the ringtone setting action after the user responds.
        pendingRequestGroup = requestGroup;
        pendingRequestId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a dialog explaining why we need the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                return;

                            case Dialog.BUTTON_POSITIVE:
                                // onRequestPermissionsResult selects the ringtone type from this
                                // request code and takes the item from pendingRequestId.
                                ActivityCompat.requestPermissions(Podcast12067.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestGroup);
                                return;

                            default:
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestGroup);
            return;
        }

        // We already have permission; do the action.
        switch (requestGroup)
        {
            // Maps each ringtone group to its RingtoneManager type; any other group does nothing
            // here but still clears the pending request below.
            case REQUEST_CODE_SET_RINGTONE:
                setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM:
                setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestGroup = -1;
        pendingRequestId = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds it should accept. Nothing is returned directly. The outcome arrives as a
     * PLAYLIST_LOADED broadcast, which installs the playlist, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist. onCreate passes one day, or 0 when it restored track info state,
     * and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.action.LOAD", null, this, Podcast12067_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from task listeners that may run off the main thread, so it clears the pending fields
     * at once and posts the dialog swap to the main handler: remove the progress dialog, fill the
     * fields, reset the scroll and show the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress dialog and show the track info dialog
                    removeDialog(DIALOG_RESOURCE_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    // A newly shown dialog starts at the top; only a recreated dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_RESOURCE_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service (if bound) and to the playlist (if any), and stores the
     * mode's enum name under REPEAT_MODE in the preferences file named below. It then shows the
     * message in the reused toast. The options menu passes null, so only the repeat indicator
     * button produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Remember the mode in shared preferences
        final String PLAYLIST_PREFS = "com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity";
        final String REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        // Show the message in a toast
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the info dialog fields for a live stream. With real Shoutcast data, the title gets the
     * current song after a blank line, and a five-line block lists online state, current and
     * unique listeners, peak, maximum and bitrate. The comparison with ShoutcastInfo.empty() is by
     * reference, so only that exact instance counts as no data. Artist, album and year are blanked
     * so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title);
            // A status of 0 selects the offline text; any other value selects the online text.
            shoutcastText = getString((shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                             .setPositiveButton(android.R.string.ok, clickListener)
                                             .setNegativeButton(android.R.string.cancel, clickListener)
                                             .setOnCancelListener(cancelListener)
                                             .create().show();
    }

    private static boolean isPlayerControlsEnabled()
    {
        return false;
    }

    /**
     * Returns false for a missing service or an empty name before touching the file system;
     * otherwise it checks the file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, so while lastBadHtml is null
     * every non-null URI counts as new. onPrepareDialog uses it to decide whether to fetch stream
     * info for a live stream.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatElapsedTime(int position)
    {
        return TimeFormatter.formatTime(position);
    }

    /**
     * First step when the app may not change system settings: records the pending request,
     * explains why the grant is needed, and on OK opens the system screen for this package. The
     * outcome comes back in onActivityResult, which moves on to the storage permission step if
     * writing is now allowed. Any other button, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestGroup, int index)
    {
        // Save the group and item identifiers so we can continue the ringtone setting action after the user responds.
        pendingRequestGroup = requestGroup;
        pendingRequestId = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                        return;

                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestGroup = -1;
                pendingRequestId = -1;
            }
        });
    }

    /**
     * Remembers the text for the bundle and shows it in the title view. The view is looked up
     * lazily because playTrack and onStop clear the cached reference.
     */
    private void showTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    /**
     * Selects the track in the local playlist even when playback cannot start. Playback starts
     * only when the adapter returns an item and the service is bound. The cache service's index
     * for the URI, when 0 or more, is forwarded as SEEK_TO. If the service is not yet bound, the
     * same intent is used to bind, so the connection callback runs once the service is ready.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem;
        if (adapter != null)
            selectedItem = adapter.getItem(trackIndex);
        else
            selectedItem = null;

        if (selectedItem != null && audioService != null)
        {
            // Pass the playlist to the audio service and start playing the specified track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Uses the service's own play action and class, so the command is delivered through
            // startService even though a bound reference exists.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                int position = audioCacheService.getCacheIndex(selectedItem.uri);
                if (position >= 0)
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", position);
            }
            startService(intent);

            // Cleared so the next showTrackTitle looks the view up again.
            trackTitleView = null;

            // Make sure to bind to audioService
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * and the item is not a live stream. For the phone ringtone type only, it also checks that the
     * device has telephony. Each failure shows a long toast and stops. On success, the item,
     * folder and type go to SetRingtoneService, whose result arrives as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null)
                {
                    // We do not support setting a live stream as a ringtone.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can only be set on devices with a phone.
                    if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start our service to handle downloading the audio and setting it as ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to the display name used in the toasts of setAsRingtone. Any
     * other value throws IllegalArgumentException; callers in this class pass only the three
     * handled types.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private static boolean isLoadNoticeEnabled()
    {
        return false;
    }

    /**
     * Lower-cases the type name, giving "podcast_event".
     */
    private static String buildEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a base playlist, built with this podcast's id, modes and episode screen, through
     * setLastPlaylist. It then sends the manager service the ids of the four resource arrays,
     * asking it to expand the episodes and save the result to the playlist file. The base playlist
     * is published before startService so it is in place when the service handles the intent.
     * Progress shows until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12067_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast12067/podcast_playlist_1";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12067_Episode";
        Podcast12067_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12067_track_files);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12067_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12067_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12067_track_types);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache service, then restores the saved scroll position and handles a pending auto-play.
     * Auto-play starts only when the service is stopped, or is paused on a different playlist, so
     * audio that is playing, or paused on this playlist, is not interrupted. The request is
     * dropped either way. Without a playlist or a bound service, the request is kept for the
     * service connection to handle.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12067));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }

        restoreScrollPosition();

        // Handle a pending auto-play request
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Scrolls to the list index saved by saveScrollPosition in this activity's private
     * preferences, or to the top when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    private void setTimeCurrentText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible), plus the playlist's
     * state name and current track, to this activity's private preferences. Called from onPause
     * and before a refresh.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist according to isSamePlaylist. The control buttons and AudioServiceReceiver use it to
     * decide whether a command or broadcast concerns this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no per-app write-settings grant to check, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new sync on each call without cancelling the previous one. AsyncTask.execute runs
     * tasks one after another on a shared serial executor on current Android versions, so
     * overlapping requests queue instead of running in parallel.
     */
    private void startCacheSync()
    {
        // Start checking for changed playlist item cache status
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * A missing TelephonyManager counts as a phone; only a device that reports PHONE_TYPE_NONE is
     * treated as unable to take a phone ringtone.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records
     * startProgressPending so onCreateOptionsMenu shows progress once the item is created.
     */
    private void showRefreshProgress()
    {
        boolean needSet;
        if (m_RefreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(m_RefreshMenuItem);
            needSet = false;
        }
        else
        {
            needSet = true;
        }
        startProgressPending = needSet;
    }

    /**
     * Collapses the action view when present and clears the pending flag, so a later menu creation
     * does not start progress again.
     */
    private void hideRefreshProgress()
    {
        if (m_RefreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(m_RefreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Hands the current playlist to the manager through setLastPlaylist and asks it to write the
     * playlist to PLAYLIST_FILENAME. Called after a load and when the activity stops.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.action.SAVE", null, this, Podcast12067_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast12067_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The intent
     * carries only TRACK_INDEX, so the playlist is published through setLastPlaylist first.
     * CLEAR_TOP brings back an episode screen already in the task and closes the screens above it.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        // Open the episode activity for the selected track once the ad has been handled
        Intent episodeIntent = new Intent(this, Podcast12067_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast12067_PlaylistManager.setLastPlaylist(playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, episodeIntent));
    }

    /**
     * Builds the long-press menu for one row. With no cache service, only Share can appear.
     * Remote, non-live episodes that are not cached get download, stream and transport entries.
     * All other episodes get play and transport entries, plus delete when a cached file exists.
     * Each entry uses its action code as the group and the row position as the item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);

            // Set the menu title
            if (selectedItem != null)
                contextMenu.setHeaderTitle(selectedItem.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLiveStream() && !audioCacheService.isFileCached(selectedItem.uri))
                {
                    if (cacheMenuEnabled)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(selectedItem.uri);
                        // A new download is offered only when the item is not already queued,
                        // downloading, downloaded or playing. "Download and play" is also hidden
                        // while streaming, but plain download stays available then.
                        boolean canStartDownload = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                                    && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                        if (canStartDownload)
                        {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING)
                                contextMenu.add(REQUEST_CODE_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            contextMenu.add(REQUEST_CODE_DOWNLOAD_ONLY, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is running.
                    if (audioCacheService.getStatus(selectedItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        contextMenu.add(REQUEST_CODE_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus status = audioCacheService.getStatus(selectedItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStartStreaming = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                                                 && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                    if (canStartStreaming)
                        contextMenu.add(REQUEST_CODE_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);

                    // If the item is the current one, add pause, stop, and/or rewind
                    boolean isCurrentItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isCurrentItem && audioService.isPlaying())
                        contextMenu.add(REQUEST_CODE_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextMenu.add(REQUEST_CODE_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        // Rewind appears only once playback has moved past position 0.
                        if (audioService != null && audioService.getPosition() > 0)
                            contextMenu.add(REQUEST_CODE_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getCacheIndex(selectedItem.uri) > 0)
                    {
                        // For a row that is not playing or paused, rewind is offered when the
                        // cache service holds an index above 0 for its URI.
                        contextMenu.add(REQUEST_CODE_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrentItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // Uses the state stored on the playlist, which setPlaylistForService copies
                    // from the service when a playlist is installed.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered for every row except the current one while it is playing.
                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing)
                        contextMenu.add(REQUEST_CODE_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);

                    if (isCurrentItem)
                    {
                        // Pause covers Preparing as well as Playing, and Stop appears in every
                        // state except Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            contextMenu.add(REQUEST_CODE_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            contextMenu.add(REQUEST_CODE_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            contextMenu.add(REQUEST_CODE_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getCacheIndex(selectedItem.uri) > 0)
                    {
                        contextMenu.add(REQUEST_CODE_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // If a downloaded file exists for the item, offer to delete it.
                    if (selectedItem != null && audioCacheService.isFileCached(selectedItem.uri))
                        contextMenu.add(REQUEST_CODE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }

            // Share is appended for every valid row, even when no cache service is bound.
            if (contextShareEnabled)
                contextMenu.add(REQUEST_CODE_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Hooks for the base activity: a title and type string, no custom window color, not a detail
     * screen, a toolbar, and parent class names taken from a resource array.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12067_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles only the write-settings round trip. If the grant now exists and a ringtone request
     * is pending, the request moves on to the storage permission step; otherwise the pending
     * request is dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Continue with the pending request, if any.
                if (pendingRequestGroup != -1 && pendingRequestId != -1)
                    requestStoragePermissionAndSet(pendingRequestGroup, pendingRequestId);
            }
            else
            {
                pendingRequestGroup = -1;
                pendingRequestId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play hands this playlist to the service and plays its
     * current index, or index 0 without a playlist. Pause and stop send the service's own actions.
     * Previous and next go through the service only when it holds this playlist; otherwise they
     * move the local selection and redraw the list.
     */
    @Override
    public void onClick(View control)
    {
        if (control != null)
        {
            int controlId = control.getId();

            if (controlId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (controlId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (controlId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (controlId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
            else if (controlId == R.id.indicator_repeat)
            {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a
                // toast for each step. Without a playlist it starts from OFF, so the first tap
                // selects ONE_TRACK.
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
        }
    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the playlist position. An
     * id of -1, and any unknown group, goes to super. Every other case returns true whether or not
     * its action could run. The track info group only stores the item and shows the progress
     * dialog, whose onPrepareDialog starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != REQUEST_CODE_TRACK_INFO)
            {
                switch (groupId)
                {
                    case REQUEST_CODE_SET_RINGTONE:
                        // Each ringtone type acts only when its enabled flag is set. Without the
                        // write-settings grant the flow starts there and resumes in
                        // onActivityResult; with the grant, the storage permission step runs
                        // directly.
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, itemId);
                            else
                                requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                        }
                        break;

                    case REQUEST_CODE_SET_NOTIFICATION:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION, itemId);
                            else
                                requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, itemId);
                        }
                        break;

                    case REQUEST_CODE_SET_ALARM:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_ALARM, itemId);
                            else
                                requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, itemId);
                        }
                        break;

                    case REQUEST_CODE_SHARE:
                        if (contextShareEnabled)
                        {
                            Intent shareIntent = null;
                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null)
                                {
                                    String text = describeItem(selectedItem);
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));

                                    // Show a list of apps that can be used to share the text.
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                                startActivity(shareIntent);
                        }
                        break;

                    // Downloads the episode and plays it when done. The PendingIntent built here
                    // starts playback of this track and goes either to the bound cache service or,
                    // when it is not bound, into a DOWNLOAD intent that starts the service. Only
                    // remote, non-live items qualify; others are ignored without a message.
                    case REQUEST_CODE_DOWNLOAD_AND_PLAY:
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                            {
                                // A fresh request code keeps this PendingIntent from being matched
                                // to one created earlier for another track.
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = buildPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);
                                if (playIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownloadWithOptions(selectedItem.uri, false, true, playIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Same path as download-and-play, but with autoplay off and no PendingIntent.
                    case REQUEST_CODE_DOWNLOAD_ONLY:
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                            {
                                if (audioCacheService == null)
                                {
                                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.startDownload(selectedItem.uri, false);
                                }
                            }
                        }
                        break;

                    // Cancelling needs a bound cache service; without one the choice has no
                    // effect.
                    case REQUEST_CODE_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null)
                                audioCacheService.cancelDownload(selectedItem.uri);
                        }
                        break;

                    // Stream and Play both go through playTrack, which forwards any cached
                    // position for the item.
                    case REQUEST_CODE_STREAM:
                    case REQUEST_CODE_PLAY:
                        playTrack(itemId);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop act only if the chosen row is still the service's current
                    // track of this playlist, since playback may have moved on after the menu was
                    // built.
                    case REQUEST_CODE_PAUSE:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case REQUEST_CODE_STOP:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    // Rewinding the current track seeks the service to 0 and sets the cache size
                    // for its URI to 0. For any other track only the cache entry is reset, which
                    // needs a bound cache service. The list is redrawn only when one of these
                    // happened.
                    case REQUEST_CODE_REWIND:
                        if (audioService != null && playlist != null)
                        {
                            // Seek to the start and clear the saved position
                            boolean rewound = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                                rewound = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setCacheSize(playlist.getUri(itemId), 0);
                                rewound = true;
                            }

                            if (rewound)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Delete goes to the bound cache service or, when it is not bound, through a
                    // DELETE intent that starts it; the DELETED broadcast then shows a toast.
                    case REQUEST_CODE_DELETE:
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null)
                            {
                                if (audioCacheService == null)
                                {
                                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.deleteCached(selectedItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                // Show information about the selected track
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    // onPrepareDialog for the progress dialog reads this field to decide what to
                    // fetch.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_RESOURCE_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog, status and menu state from the bundle, and reads
     * auto-play from the intent on a fresh start only. It then obtains the playlist. If the
     * manager is idle, an expandable playlist is requested from the manager and a fixed one is
     * built from resources at once. If the manager is busy, its pending broadcast delivers the
     * playlist, and refresh progress shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12067_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter changes do not make the RecyclerView measure itself
        // again.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = ActivityUtils.getThemeColor(this);

        // Restore any instance state
        boolean hasTrackInfo;
        if (savedInstanceState != null)
        {
            hasTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            // A fetch that was in progress also counts as track info state, which makes the load
            // below pass a max age of 0 instead of one day.
            if (pendingItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            // Only a saved non-null status is shown again.
            if (statusText != null)
                showTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_BUNDLE_KEY);
        }
        else
        {
            hasTrackInfo = false;
        }

        // Get data from the intent that started us
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so rotation does not trigger auto-play a
        // second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent, and the result
        // arrives through PlaylistManagerReceiver.
        if (!Podcast12067_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12067_track_types, R.array.Podcast12067_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Restored or in-flight track info passes 0 as the max age; otherwise the age
                // limit is one day.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast12067/podcast_playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast12067_track_files, R.array.Podcast12067_track_titles, R.array.Podcast12067_track_descriptions, R.array.Podcast12067_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12067_Episode";
                // The resource path needs no broadcast, so the adapter is filled immediately.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12067_track_types, R.array.Podcast12067_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast12067_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The hardware volume keys adjust music volume on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView, so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view. Cancelling the
     * progress dialog stops a running fetch and removes the dialog, so the next request builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_RESOURCE_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                                              .setView(trackInfoView)
                                                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                              {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialogInterface, int which)
                                                                  {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                                              .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                              {
                                                                  @Override
                                                                  public void onCancel(DialogInterface dialogInterface)
                                                                  {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                                              .create();
                break;

            case DIALOG_RESOURCE_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Stop fetching the track info
                        if (pendingTask != null)
                        {
                            // Cancels with interruption; clearing pendingItem also keeps
                            // onSaveInstanceState from saving a fetch that no longer runs.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_RESOURCE_GETTING_TRACK_INFO);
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
     * Inflates the options menu. Share is either pinned as an always-visible action with its icon
     * or removed. Refresh is kept only when the playlist can be refreshed, and any progress
     * requested before the menu existed is replayed. The final call goes to the base class's
     * three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShareEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            m_RefreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshProgress();
        }
        else
        {
            m_RefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch still running and drops the service reference, so code that runs after
     * destruction finds no service.
     */
    @Override
    public void onDestroy()
    {
        // Stop the track info task
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that open a screen set intent, which is started after the
     * switch; other items set handled directly. Anything left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Go to current track opens the episode screen only if the service holds this
                // playlist with a selected track; otherwise a toast says there is no current
                // track.
                if (playlist != null && audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && trackIndex != -1)
                    {
                        intent = new Intent(this, Podcast12067_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast12067_PlaylistManager.setLastPlaylist(playlist);
                    }
                }

                if (intent == null)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Saves the scroll position first, so refreshAdapter can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Menu repeat choices pass a null message, so no toast is shown.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers what the service reports: its now playing text wrapped in
            // listening_to (unless it equals the no_track string), followed by the current item's
            // URI. Without an active service, the text describes the playlist's current item, and
            // the app name is the last resort.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    // Describe what's being played
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                // Fall back to the app name
                String shareText = (text.length() == 0 ? getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex)) : text);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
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

            // Stop is sent to the service whichever playlist it is playing.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                break;
        }

        // If necessary, start an activity
        if (intent != null)
        {
            startActivity(intent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown. The info dialog gets its title, or a
     * no-title text, and five optional sections; each section's heading, divider and text are
     * hidden together when its value is empty. The progress dialog starts the fetch for
     * pendingItem: Shoutcast data for new live stream URIs, asset metadata for bundled files, and
     * MetadataTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_RESOURCE_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for album, year, Shoutcast and
                // description, and a missing view is skipped rather than dereferenced.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_RESOURCE_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // A stream URI equal to lastBadHtml skips the network fetch and shows the dialog
                // without Shoutcast data.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        // Fetch information about the stream
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        });
                        pendingTask = streamInfoTask;
                        // The stream URI is fetched in the background; onTrackInfo calls
                        // showTrackInfo, which posts the UI work to the main thread.
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // One listener serves both asset and remote metadata. It posts to the handler so
                // the dialog work runs on the main thread, whatever thread reports the result.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year)
                    {
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_RESOURCE_GETTING_TRACK_INFO);
                                    pendingTask = null;
                                    pendingItem = null;
                                    // An empty or missing metadata title falls back to the
                                    // playlist title. Album, artist and year are used as given,
                                    // and onPrepareDialog hides any that are empty.
                                    trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_RESOURCE_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    // Read the metadata from the bundled asset
                    AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataListener);
                    pendingTask = assetMetadataTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Joins the playlist folder and the URI: folder "audio" and URI "a.mp3"
                        // give "audio/a.mp3", and a null or empty folder leaves the URI as it is.
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                        assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog is still shown, with only the
                        // playlist's own title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither live nor a bundled asset is read by MetadataTask from
                // its URI.
                MetadataTask metadataTask = new MetadataTask(metadataListener);
                pendingTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
                return;
            }

            // No item to get info for; dismiss the progress dialog
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_RESOURCE_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows Go to current track under the same condition that onOptionsItemSelected checks, so the
     * visible item and its action agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean trackExists = false;
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && trackIndex != -1)
                    trackExists = true;
            }
            gotoItem.setVisible(trackExists);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone groups. The first grant result decides the outcome,
     * the item comes from pendingRequestId stored before the request, and the pending fields are
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRequestId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestGroup = -1;
        pendingRequestId = -1;
    }

    /**
     * On returning from the background, an expandable playlist is re-synced according to the
     * manager's saved status. EXPANDED expands again, SAVED reloads the file with a one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast12067_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a fetch is in progress. The info dialog's scroll offset is
     * read live from its scroll view, but only while the dialog is showing; otherwise no offset is
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingItem);

        outState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_BUNDLE_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING_BUNDLE_KEY, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    /**
     * Binds the playback service without starting it. The cache service is both started and bound,
     * so it keeps running after onStop unbinds, and BIND_IMPORTANT raises its priority while
     * bound. If the cache service is already bound, the cache files are selected again, as in its
     * connection callback. Each receiver is registered with LocalBroadcastManager only when its
     * field is null; onStop unregisters each one and sets the field back to null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode preference is read on every start, so changes made in PodcastPreferences
        // apply on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio-related services that we use
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            Intent audioCacheIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12067_cache.dat");
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter audioCacheServiceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
        }

        // Listen for playlist manager state changes
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    /**
     * Mirrors onStart. The playlist is saved unless the manager is already saving or expanding,
     * and the sync task is cancelled. The adapter is detached from the cache before the cache
     * service is unbound. Receivers are then unregistered, cached views dropped and refresh
     * progress hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Podcast12067_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio-related services
        if (audioBound)
        {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource(null);

        // Called while the cache reference is still held; it receives null if the cache service
        // never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound)
        {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        // Stop listening for broadcasts
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // Release the views we no longer reference
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 means the toolbar drawable gave no color, in which case the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int colorFromDrawable, int alphaFromDrawable)
    {
        if (colorFromDrawable != -1)
            toolbarColor = colorFromDrawable;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout that the base activity installs.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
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

    /**
     * Receives the manager service's results. LOADED and EXPANDED install the playlist published
     * through getLastPlaylist, reset its repeat and shuffle modes to the defaults, sync it with
     * the service and refill the adapter; LOADED also saves it. NOT_LOADED falls back to expanding
     * from resources, and an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field changes. It is true when a service is bound
                // and either has no playlist or holds the same one as the old field. It is false
                // when no service is bound or the service holds a different playlist. Only when it
                // is true is the new playlist also pushed to the service below.
                boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through this static handoff; a null result
                // leaves the current playlist in place.
                Playlist newPlaylist = Podcast12067_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistForService();
                    refreshAdapter();
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isLoadNoticeEnabled();
                    isPlayerControlsEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist; expand it from the resources.
                expandPlaylist();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast12067_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistForService();
                    refreshAdapter();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Progress stops even if the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.Podcast12067.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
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

        /**
         * Hands the newly installed playlist to the service without losing its place. If the
         * service holds a playlist equal by isEqualTo, only its playback state is copied. If it
         * holds the same playlist in a different form, the service's current track is reselected
         * in the new one. The service's index is used when that item is still playing; otherwise
         * the item is searched for, then its URI; if nothing is found, the selection stays. A
         * service holding another playlist keeps it, and a service with none receives ours.
         */
        private void setPlaylistForService()
        {
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    Playlist.getDefaults();
                    if (!servicePlaylist.isEqualTo(playlist))
                    {
                        if (!servicePlaylist.isSamePlaylist(playlist))
                            return;

                        // Keep the track that the service is playing selected in the new playlist
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                        {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null)
                            {
                                trackIndex = playlist.indexOf(audioItem);
                                if (trackIndex == -1)
                                    trackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(trackIndex))
                            playlist.setCurrentIndex(trackIndex);
                    }
                    playlist.state = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes and finished loads of either
     * cache file redraw the list, and a load also restarts the sync. Deletion of a file that
     * belongs to this playlist shows a toast, and error messages appear as long toasts.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                  || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                    Toast.makeText(Podcast12067.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                // A cache file has been loaded
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // Only the two cache files selected by this activity trigger a resync; loads of
                // any other file are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12067_cache.dat")))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast12067.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores playback broadcasts unless the service holds this playlist. State changes redraw the
     * rows, position changes move the seek bar and elapsed time when a seek bar exists, and errors
     * replace the track title text.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to broadcasts about this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekbar and elapsed time
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, which resets the bar to the start.
                    int seekPosition = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(formatElapsedTime(seekPosition));
                }
                else
                {
                    isPlayerControlsEnabled();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    showTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and, when the playback service is bound, with what is playing. doInBackground
     * returns whether anything changed. onPostExecute redraws the list on the main thread only if
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The fields are read once, so changes made on the main thread do not affect this pass.
            final Playlist playlist = Podcast12067.this.playlist;
            final AudioCacheService audioCacheService = Podcast12067.this.audioCacheService;
            final AudioService audioService = Podcast12067.this.audioService;
            boolean needRefresh = false;
            if (playlist != null && audioCacheService != null)
            {
                // Storage availability is checked once per pass. Without it, every autoSave item
                // is unlocked and every DOWNLOADED item drops back to NONE. Queued downloads are
                // started only when the download queue is enabled.
                boolean haveExternalStorage = StorageUtils.isStorageAvailable();
                boolean canUseExternalStorage = StorageUtils.isDownloadQueueEnabled();

                if (audioService != null)
                {
                    // Check whether the playlist is the one that's playing (or paused)
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current track, and isSameAs for each row is checked against it.
                    AudioItem currentTrack = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = playlist.size();
                    // The loop checks isCancelled between items, so the cancel in onStop ends a
                    // long pass early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentTrack);

                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Two cases keep the lock state in line with the disk. An autoSave
                                // item whose file is gone, or whose storage is unavailable, loses
                                // autoSave. A DOWNLOADED item without autoSave gains it if its
                                // file exists, or drops back to NONE if not. Both count as
                                // changes.
                                if (cacheItem.autoSave)
                                {
                                    // Unlock the item if its file no longer exists
                                    if (!(haveExternalStorage && cacheFileExists(audioCacheService, cacheItem.fileName)))
                                    {
                                        audioCacheService.setAutoSave(uri, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // Lock the downloaded item if its file still exists; otherwise reset its status
                                    if (haveExternalStorage && cacheFileExists(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setAutoSave(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    needRefresh = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are started here when the download queue is
                                // enabled, but only remote, non-live ones. Items still marked
                                // PLAYING or STREAMING that are no longer the current track become
                                // STOPPED.
                                if (canUseExternalStorage && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Start the queued download
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        audioCacheService.startDownload(item.uri, false);
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // The item is no longer the one being played
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; otherwise continue leaves its status as set
                            // above.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                // Mark the current item as playing, streaming or paused
                                CacheItem.CacheStatus playingStatus;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    else
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                        continue;
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(uri, playingStatus);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the file checks run. An autoSave item whose
                    // file still exists is skipped, and so is an entry that is neither autoSave
                    // nor DOWNLOADED. Every other entry changes and requests a redraw.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.autoSave)
                                {
                                    if (haveExternalStorage && cacheFileExists(audioCacheService, cacheItem.fileName))
                                        continue;
                                    audioCacheService.setAutoSave(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (haveExternalStorage && cacheFileExists(audioCacheService, cacheItem.fileName))
                                        audioCacheService.setAutoSave(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }

            return needRefresh;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The result is the Boolean from doInBackground; a cancelled task, or a pass with no
         * changes, leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
