/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, ringtone setting and
 * sharing for its episodes by sending intents to AudioService, AudioCacheService,
 * SetRingtoneService and Podcast11959_PlaylistManager. onCreate either builds the playlist
 * directly from resource arrays or asks the playlist manager to load a saved copy. The answer
 * comes back as a local broadcast that replaces the shared playlist field, hands it to the audio
 * service and refreshes the adapter. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so service
 * references are only usable between those two callbacks. A background task reconciles each item's
 * cache status with files on disk and with what the audio service is playing.
 */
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

/*
 * Activity that shows a podcast playlist and controls playback, downloads and
 * sharing of its episodes.
 */

public class Podcast11959 extends AndromoActivity
        implements
                View.OnClickListener,
                PlaylistAdapter.EpisodeClickListener,
                PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog id used with showDialog and removeDialog. onCreateDialog builds the dialog
     * for this id, and onPrepareDialog fills in its text every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog. Preparing this dialog is what
     * starts the track-info fetch for gettingTrackInfo.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it. The
     * storage permission requests use the ringtone types 1–3 as their codes instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86400000 ms is 24 hours. It is sent as MAX_AGE_MILLISECS with each normal load request.
     * onCreate sends 0 instead while the track-info dialog is showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Last status or error text. It is kept even when the title view is missing, saved in the
     * bundle, and written back to the track title view on recreation.
     */
    private String statusText;
    /**
     * Saved and restored under the key "LastBad7Html". isNewBadHtml compares a stream URI against
     * it to decide whether stream info is fetched.
     */
    volatile String lastBadHtml;
    // Appbar
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable,
     * because only then can the manager re-expand it.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null when the menu
     * dropped the item or is not built yet, in which case startProgress only marks the start as
     * pending.
     */
    private MenuItem refreshItem;
    // Audio service
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. A null value means the receiver
     * is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Same registration rule as the audio receiver. It listens for download, delete, load and
     * error broadcasts from the cache service.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description. It is reset to 0 whenever freshly
     * fetched info is shown, and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the dialog sections. A null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means preparing the progress dialog starts a
     * task. It is cleared when the task delivers or the dialog is cancelled, and it is saved as a
     * parcelable so recreation can restart the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info task, kept so onDestroy or cancelling the progress dialog can cancel it.
     */
    TrackInfoTask trackInfoTask;
    // List status
    private boolean playlistExpandable;
    // Playlist adapter
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved under "listIndex" in activity preferences, and
     * restored after each adapter update.
     */
    protected LinearLayoutManager layoutManager;
    // Data source
    private Playlist playlist;
    private PlaylistSource adapterDataSource;
    // Player widgets
    private SeekBar seekBar;
    private TextView trackTitleText;
    /**
     * Looked up lazily by setCurrentTime, so it stays null until first needed.
     */
    private TextView currentTimeText;
    /**
     * -1 means the theme colour has not been resolved yet. onCreate fills it, and the share text
     * passes it to ActivityUtils.getAppName.
     */
    int defaultColor = -1;
    // Variables used for getting permission to set ringtone
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, this holds a sound request while a permission dialog or
     * the settings screen is open. -1 means nothing is pending, and every outcome resets both to
     * -1.
     */
    private int pendingTrackIndex = -1;
    // Context menu state flags
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates both the share entry in the item context menu and the group-4 handler.
     */
    private boolean shareEnabled = true;
    // Player type preference
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean showDownloadOptions = true;
    // Error and status messages
    private Toast toast = null;
    // System UI state management
    private int hiddenFlagsA = -536870913;
    private int hiddenFlagsB = -536870913;
    // Broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this process. All four receivers register and unregister
     * through this instance.
     */
    private LocalBroadcastManager broadcastManager;
    // Service connections
    private boolean audioServiceBound = false;
    /**
     * Stops onStart from issuing a second bindService while an earlier bind is still waiting for
     * onServiceConnected. onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Same guard for the cache service binding, also cleared in onStop after unbinding.
     */
    private boolean cacheBindRequested;
    // Misc
    private boolean retainingInstance;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Most recent cache-status task. onStop cancels it.
     */
    private LoadCacheStatusTask loadCacheStatusTask;
    // Timers
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Task callbacks post through it before
     * touching dialogs or fields used by the UI.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is set back to -1
     * once updateAdapter or onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Last toolbar swatch colour reported; -1 reports are ignored.
     */
    private int toolbarSwatch;
    private boolean autoPlayFirst;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // blinkVisible holds the visibility to apply on this tick. It is flipped
                // afterwards, so successive ticks alternate visible and invisible.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar then gets -1 and
                    // the label shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service is playing, so the
                    // updates stop by themselves once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast11959.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist is either built synchronously from resource arrays or requested from the
     * playlist manager. Instance state restores the dialog and app-bar flags, and the autoplay
     * index is read only on a fresh launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast11959_activity_title);

        // Get the Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not change with adapter contents, which lets it
        // skip re-measuring on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. The -1 check avoids overwriting a value already present.
        if (defaultColor == -1)
            defaultColor = ActivityUtils.getThemeColor(this);

        // Load instance state
        boolean detailRestoreInProgress = false;
        // Present only when the activity is recreated. A fresh launch keeps the field defaults
        // instead.
        if (savedInstanceState != null) {
            // Restore detail view state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was still running when state was saved. This later forces a load age of 0,
            // the same as when the dialog itself was showing.
            if (gettingTrackInfo != null) {
                detailRestoreInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text, that may have a error message in it
            statusText = savedInstanceState.getString("StatusText");
            // setStatusText also stores the value back into the field and writes it to the track
            // title view if it exists yet.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // List, progress or refresh status
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine what track to play
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index. A recreated activity with saved state does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackIndex;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, the playlist is built or loaded now. Otherwise the activity
        // waits for the manager's LOADED or EXPANDED broadcast.
        if (!Podcast11959_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays. It selects between
            // building locally and loading through the manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast11959_track_types, R.array.Podcast11959_track_files);
            if (!playlistExpandable) {
                // Build the playlist from resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same playlist id is used in requestPlaylistExpand, so both paths produce
                // playlists with this id.
                playlistExpander.playlistId = "Podcast11959/podcast_playlist_17";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Podcast11959_track_files,
                        R.array.Podcast11959_track_titles,
                        R.array.Podcast11959_track_descriptions,
                        R.array.Podcast11959_track_types);
                // Manual expansion with repeat OFF, matching the arguments requestPlaylistExpand
                // sends for the expandable case.
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                Playlist.ShuffleMode defaultShuffle = currentShuffleMode();
                resourceExpander.shuffleMode = defaultShuffle;
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11959_Episode";
                playlist = resourceExpander.build();
                // audioService is still null in a new instance, so updateAdapter only fills the
                // list. Autoplay happens later in onServiceConnected.
                updateAdapter();
            } else {
                // The refresh item must stay in the menu so the user can re-expand the remote
                // playlist.
                refreshNeeded = true;

                // Load the playlist from external storage
                long ageMillisecs = showingTrackInfo || detailRestoreInProgress ?
                        0 : PLAYLIST_MAX_AGE_MILLISECS;
                // The age is 0 while the track-info dialog is showing or being restored, and one
                // day otherwise. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(ageMillisecs);
            }
        } else {
            // The playlist is still loading or expanding.
            if (savedInstanceState == null) {
                // On a fresh launch during a busy manager, the menu flags are derived here. On
                // recreation the values restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11959_track_types, R.array.Podcast11959_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast11959_PlaylistManager.isExpanding(this)) {
                // The menu is not built yet, so refreshItem is null and this only marks
                // progressStartPending for onCreateOptionsMenu.
                startProgress();
            }
        }

        // Set our app to control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the bottom banner ad
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the device rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // Rotation is recorded only when a default display is available; otherwise it stays -1.
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Supplies the layout for the base activity, which calls this instead of the caller passing a
     * layout id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present
        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh items come from this resource and are then kept or removed
        // according to the flags below.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the "share" icon
        if (shareMenuVisible) {
            // When shown, share is pinned to the app bar with the share icon; otherwise the item
            // is removed from the menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh progress indicator
        if (refreshNeeded) {
            // Keeping the item lets a progress start that was requested before the menu existed
            // run now, through startProgress.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            // Clearing refreshItem makes later startProgress calls only set the pending flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs each time the menu is about to show, so visibility follows the current service
     * playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up the "go to current track" menu item
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        // Go to current track is visible only when the service plays this same playlist and the
        // playlist has a current index other than -1.
        if (currentTrackItem != null) {
            boolean currentTrackVisible = false;
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (activePlaylist && currentTrack != -1) {
                    currentTrackVisible = true;
                }
            }
            currentTrackItem.setVisible(currentTrackVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean eventHandled;
        // Actions that open a screen set this intent, which is started once after the switch.
        Intent intent = null;
        switch (item.getItemId()) {
            // Opens the episode screen at the current index. FLAG_ACTIVITY_CLEAR_TOP reuses an
            // existing instance on the back stack, and the playlist is handed to the manager
            // first.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (activePlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast11959_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast11959_PlaylistManager.setCurrentPlaylist(playlist);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                eventHandled = true;
                break;

            // Saving the list position first lets updateAdapter scroll back to it when the
            // expanded playlist arrives. The expand request also starts the spinner.
            case R.id.refresh:
                saveListPosition();
                requestPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                eventHandled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                eventHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                eventHandled = false;
                break;
            }

            // Repeat items apply only with a playlist. With none, the event falls through to the
            // superclass. A null message means no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                } else {
                    eventHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                } else {
                    eventHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                } else {
                    eventHandled = false;
                }
                break;

            // The share text prefers what the service reports. Example: now-playing text "Track A"
            // and current item URI "a.mp3" give the formatted listening_to string for Track A, a
            // space, then "a.mp3". The no_track placeholder text is skipped.
            case R.id.share:
                String statusText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentFileName = audioService.getNowPlayingText();
                    if (currentFileName != null && currentFileName.length() > 0 &&
                            !currentFileName.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, currentFileName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (statusText.length() > 0)
                            statusText = statusText + " ";
                        statusText = statusText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to,
                            ActivityUtils.getAppName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                eventHandled = true;
                break;

            // Stop is sent as a service command intent built from the bound service's stop action
            // and class, so it does nothing while the service is unbound.
            case R.id.stop:
                // Stop playing music
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                eventHandled = true;
                break;

            default:
                eventHandled = false;
                break;
        }
        if (intent != null)
            startActivity(intent);

        // Unhandled items, including both shuffle entries, go to the superclass.
        if (eventHandled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pushes the mode to the bound service and the playlist, then persists its enum name under
     * REPEAT_MODE with a synchronous commit. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode
        SharedPreferences preferences = getSharedPreferences(
                "com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user what the new repeat mode is
        String message = null;
        if (repeatMessage != null && repeatMessage.length() > 0) {
            message = repeatMessage;
        }
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queueing several
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Wraps the play intent for later delivery to AudioService. Callers pass a fresh
     * RequestCodes.next() value, because equal intents with the same request code would otherwise
     * resolve to one shared PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);

        // Use the intent to create the pending intent
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY command for AudioService carrying the track index, player type 2, playlist id,
     * manager prefix and an optional title. It also carries a PendingIntent that asks the playlist
     * manager to load the playlist JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String title) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
        // The playlist id extra is omitted when no playlist is given. The track index is still
        // sent.
        if (playlist != null)
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11959_PlaylistManager.getPackagePrefix());

        // Only pass a title if one is supplied
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
        }

        // Pass an intent that loads the playlist
        Intent loadIntent = Podcast11959_PlaylistManager.createLoadIntent(context,
                "Podcast11959_playlist.json");
        // The load intent gets its own request code, so it does not resolve to the same
        // PendingIntent as the play intent.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. Each step is
     * guarded, so repeated onStart calls neither double-bind nor double-register.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type preference setting
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service
        if (!audioServiceBound && !audioServiceBindRequested) {
            // Set before bindService, so a second onStart before onServiceConnected does not bind
            // twice.
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed. audioService is only set later, in
            // onServiceConnected.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is started as well as bound. A started service keeps running after
            // onStop unbinds.
            cacheBindRequested = true;
            final Intent cacheStartIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Already bound from earlier, so the cache files are selected directly, as
            // onServiceConnected would do.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11959_cache.dat");
        }

        // Subscribe to broadcasts
        if (audioCacheServiceReceiver == null) {
            // A null receiver means onStop unregistered it, so a new one is created and registered
            // for all cache broadcast actions.
            final IntentFilter intentFilter =
                    new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Load, expand and save results from the playlist manager arrive only through this
        // receiver, so nothing updates while it is unregistered.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // Reload or re-expand the playlist depending on its status
            PlaylistStatus playlistStatus = Podcast11959_PlaylistManager.readStatus(this);
            // Status EXPANDED triggers a fresh expand, and SAVED triggers a load with the one-day
            // age. Any other status does nothing here.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so a later updateAdapter or launch restores the list position and
        // current track.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Reverses onStart in order: persist the playlist, cancel the status task, unbind both
     * services, detach the adapter's cache source, then unregister every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager reports it is saving or expanding.
        if (playlistExpandable &&
                !Podcast11959_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancels the background scan; its loop checks isCancelled between items.
        if (loadCacheStatusTask != null) {
            loadCacheStatusTask.cancel(true);
            loadCacheStatusTask = null;
        }

        // Unbind from audio service
        if (audioServiceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // Detach the data source from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must not keep using the cache service after it is unbound below.
        if (adapter != null) {
            adapter.setCacheSource((PlaylistSource) null);
        }

        // Unbind from cache service
        AudioCacheService.requestSave(this, audioCacheService);
        // requestSave runs first, while audioCacheService is still set. Code after this checks for
        // null and falls back to sending intents.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unsubscribe from broadcasts
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the views forces setStatusText and the seek updater to look them up or skip
        // them after a restart.
        trackTitleText = null;
        seekBar = null;

        // Don't leave the progress spinner in the app bar turning
        stopProgress();
    }

    /**
     * Cancels a running info task and drops references before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // View and detail view state
        if (gettingTrackInfo != null) {
            // Stored only when a fetch is running. onCreate treats its presence as a detail
            // restore in progress.
            saveState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // is present.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        // App bar and status text
        saveState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        // These keys must match the reads in onCreate; a mismatch would silently fall back to
        // false or null.
        saveState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a later recreation does not treat the
            // dialog as still open.
            case DIALOG_TRACK_INFO:
                // Create the track info dialog
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up child
                // views through it.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Create the "getting track info" progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Cancelling the progress dialog cancels the task, clears the pending item and
                // removes the dialog.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Nothing is done when no task exists yet, for example before
                        // onPrepareDialog started one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, this copies the trackInfo fields into the views. For the progress
     * dialog, it starts the fetch that later swaps to the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Text is filled only while the dialog is flagged as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, divider line and text. A non-empty value shows all
                // three; an empty or null one sets all three to GONE so no blank gap remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Same visibility rule as artist, applied to the album section.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Same visibility rule, applied to the year section.
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast and stream info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Holds the multi-line stream status built by applyStreamInfo; it is empty for
                // file sources.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description uses the same rule and also restores the saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the vertical scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // scrollTo is posted so it runs after layout. Before layout the new text
                        // has no height to scroll through.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts only when an item is pending. With none, the dialog is closed
            // below.
            if (gettingTrackInfo != null) {
                final AudioItem audioItem = gettingTrackInfo;
                // Live streams get stream info only when their URI is non-null and differs from
                // lastBadHtml. Otherwise the dialog shows at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    // Get SHOUTcast info for a live stream
                    if (isNewBadHtml(audioItem.uri)) {
                        // Create and execute a stream info task to get the track info
                        gettingTrackInfo = audioItem;
                        // The stream task reports back through showTrackInfo, which clears the
                        // task fields and posts the dialog switch.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(audioItem, shoutcastInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Get track info for a file source
                    gettingTrackInfo = audioItem;
                    // This callback may be invoked from another thread. It only clears fields,
                    // then posts the dialog swap and field writes to the handler.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                                final String artist, final String year) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // An empty stream section stays hidden for files. The
                                        // description comes from the playlist item, not from the
                                        // task.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set. Example:
                    // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path))
                                assetPath = path + "/" + assetPath;
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // On failure, the info dialog still opens and shows the item's title
                            // and description with empty stream data.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show only the basic info of the item
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        applyStreamInfo(audioItem, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset sources read metadata from the URI in a background
                        // MetadataTask.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Not getting track info, so close the dialog
                if (handler != null) {
                    // Removal is posted rather than done directly, so it runs after the current
                    // prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // Show the track info dialog for an item and its stream info
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // Fill the track info fields from an item and its stream info
    private void applyStreamInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // Compared by reference with ShoutcastInfo.empty(), so only the object returned by that
        // call is treated as empty.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                    audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() :
                    audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True only for a bound service and a non-empty name whose mapped file path exists on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String cacheFileName) {
        return service != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(service.getFilePath(cacheFileName)).exists();
    }

    // Hand the playlist to the audio service, keeping the current track of the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.getDefaults();
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                // Match the file names
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the service's playback state into the new playlist, so its state matches
                // what the service reports when it is handed over below.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 2 matches the value sent in every play and start intent of this
            // activity.
            audioService.playerType = 2;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True only when both references exist and the service holds a playlist with this playlist's
     * id. It decides whether prev and next go to the service and whether audio broadcasts are
     * handled.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // Restore the position of the list view
        SharedPreferences preferences = getPreferences(0);
        // Reads "listIndex" from this activity's private preferences, defaulting to 0 when nothing
        // was saved.
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListPosition() {
        // Save the position of the list view and player state
        int listIndex = 0;
        // With no layout manager nothing is written. -1 means no row is fully visible, for example
        // an empty list, and is stored as 0.
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state name and current index are stored beside the list index.
                        // They are written only when a playlist exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returning from the write-settings screen either continues to the storage permission check
     * for the pending request or drops it. The superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle write settings request result
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The setting is checked again instead of using resultCode, since the settings screen
            // decides the grant.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Can't set ringtone
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onEpisodeClick(final int trackIndex) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (trackIndex < 0)
            return;

        final Intent playEpisodeIntent = new Intent(this, Podcast11959_Episode.class);
        playEpisodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playEpisodeIntent.putExtra("TRACK_INDEX", trackIndex);

        // The playlist is handed to the manager. The episode screen then opens through
        // AdLoader.showThen with the intent wrapped in AdLoadCallback, not through a direct
        // startActivity.
        Podcast11959_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, playEpisodeIntent));
    }

    /**
     * Handles the player bar buttons. Transport commands go to the service as intents. Without an
     * active service playlist, prev and next only move this playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        // Handle clicks
        if (view != null) {
            int id = view.getId();
            // Intent used to send commands to the audio service
            Intent intent;
            if (id == R.id.play) {
                // User can play the current track
                if (audioService != null) {
                    // The service is given this playlist first, then told to play its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // User can pause the audio playback
                if (audioService != null) {
                    // Pause and stop are sent only while bound, since the action strings come from
                    // the service instance.
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // User can stop the audio playback
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // User can go to the previous track
                if (isPlaylistActive()) {
                    // An active playlist lets the service change tracks. Otherwise the local
                    // cursor moves and the list redraws to show the new current row.
                    intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // User can go to the next track
                if (isPlaylistActive()) {
                    // Same split as previous: the service advances when active. Otherwise the
                    // playlist moves with reason MANUAL and the list is refreshed.
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle indicator
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // User can toggle repeat mode
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming the
                // new mode. With no playlist the mode reads as OFF, so the first tap sets
                // ONE_TRACK in the service and preferences.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    // Handle context menu selections for track actions
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean eventHandled = true;
        final int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so the superclass handles it.
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // User wants to set ringtone
                        if (canSetRingtone) {
                            // Groups 1–3 pass their own number as the ringtone type. Without
                            // write-settings access, the request is parked and the system settings
                            // screen is offered first.
                            if (canWriteSettings()) {
                                checkStoragePermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;

                    case 2:
                        // User wants to set notification sound
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;

                    case 3:
                        // User wants to set alarm sound
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;

                    case 4:
                        // User wants to share the selected track
                        if (shareEnabled) {
                            // 0 means no error. Any other value is a string id shown as a toast
                            // after the switch.
                            int errorId = 0;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String statusText = buildTrackDescription(audioItem);
                                    if (statusText.length() == 0) {
                                        statusText = getString(R.string.listening_to,
                                                ActivityUtils.getAppName(this, defaultColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, statusText);
                                } else {
                                    errorId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                errorId = R.string.error_no_playlist;
                            }
                            if (errorId != 0)
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;

                    case 11:
                        // User wants to download the selected track and play it afterwards
                        if (playlist != null) {
                            // Download-and-play applies only to remote, non-live items. The
                            // pending play intent lets the cache service start playback of this
                            // index once the file arrives.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Create a pending intent that will play the selected track
                                    // after the file downloads
                                    int requestCode = RequestCodes.next();
                                    PendingIntent pendingPlayIntent = createPlayPendingIntent(this,
                                            playlist, trackIndex, audioItem.title, requestCode);
                                    if (pendingPlayIntent != null) {
                                        // When bound, the service is called directly. Otherwise a
                                        // DOWNLOAD intent with FROM_URI, AUTOPLAY and the pending
                                        // intent starts it.
                                        if (audioCacheService != null) {
                                            // Download and auto-play
                                            audioCacheService.startDownloadWithOptions(audioItem.uri, false, true,
                                                    pendingPlayIntent);
                                        } else {
                                            // Wake up the AudioCacheService and download file
                                            intent = new Intent(
                                                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI",
                                                    audioItem.uri);
                                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT",
                                                    pendingPlayIntent);
                                            startService(intent);
                                        }
                                        analyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    case 12:
                        // User wants to download the selected track
                        if (playlist != null) {
                            // Plain download follows the same remote, non-live rules but passes no
                            // autoplay intent.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    } else {
                                        // Wake up the AudioCacheService and download file
                                        Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                        i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                        break;

                    case 13:
                        // User wants to cancel downloading the selected track
                        if (playlist != null && audioCacheService != null) {
                            // Cancelling needs the bound service; there is no intent fallback when
                            // it is unbound.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 both start playback of the chosen index through playTrack.
                    case 14:
                    case 15:
                        // User wants to stream or play the selected track
                        playTrack(trackIndex);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // User wants to pause the selected track
                        boolean selectedTrackIsPlaying = audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        // Pause is sent only when the chosen row is the current index of the
                        // playlist the service holds.
                        if (selectedTrackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        // User wants to stop the selected track
                        boolean selectedTrackIsActive = audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        // Stop uses the same current-track check as pause, so other rows cannot
                        // stop playback.
                        if (selectedTrackIsActive) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 18:
                        // User wants to rewind the selected track
                        if (audioService != null && playlist != null) {
                            // For the current track, rewind seeks the service to 0 and also resets
                            // the cached resume position. For other rows only the cached position
                            // is reset, which needs the cache service. The list redraws when
                            // either happened.
                            boolean isCurrentTrack =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                            boolean changed = false;
                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setCacheSize(playlist.getUri(trackIndex), 0);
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

                    case 19:
                        // User wants to delete the cached file for the selected track
                        if (playlist != null) {
                            // Deletion goes to the bound service, or as a DELETE intent with
                            // FROM_URI when unbound. The DELETED broadcast then shows a toast.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                    startService(i);
                                }
                            }
                        }
                        break;

                    default:
                        // Unknown type of context menu item
                        eventHandled = super.onContextItemSelected(item);
                        break;
                }
            } else {
                // Show a dialog with track info
                if (playlist != null) {
                    // Setting gettingTrackInfo before showDialog matters: onPrepareDialog reads it
                    // to start the fetch.
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
        } else {
            eventHandled = super.onContextItemSelected(item);
        }

        return eventHandled;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request codes 1–3 are the ringtone types passed by checkStoragePermission. Type 3 is applied
     * as sound type 4, the same mapping used when permission is already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // External storage permission for setting the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Results can be empty when the request is interrupted, so length is checked
                    // before reading the first grant.
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                // External storage permission for setting the notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                // External storage permission for setting the alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes this method does not
        // handle itself.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True for any non-null value different from lastBadHtml. A null value gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void setStatusText(String statusText) {
        // Save the status text, and show it if possible
        this.statusText = statusText;
        // The field is set even if the view is missing, so onSaveInstanceState still keeps the
        // text.
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(statusText);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    // Checks the storage permission before setting a sound
    private void checkStoragePermission(int ringtoneType, int trackIndex) {
        // Check if the app has the correct permission for writing to external storage
        pendingRingtoneType = ringtoneType;
        // Stored first because the permission result callback reads the track index from these
        // fields.
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains it first. Its positive
            // button requests the permission with the pending type as request code; negative or
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast11959.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Already have permission, so set the sound
            switch (ringtoneType) {
                // Permission already held: types 1 and 2 pass straight through, while type 3
                // becomes sound type 4. The pending request is then cleared.
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From API 23 write-settings access must be granted in system settings. Earlier versions
        // count it as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Request the "write settings" permission
        pendingRingtoneType = ringtoneType;
        // Parked so onActivityResult can resume after the settings screen. Negative, cancel or any
        // other button clears it.
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this package, identified by its
                                // package name, with REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void requestPlaylistExpand() {
        // Send a message to the playlist manager intent service
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast11959_PlaylistManager.class);

        // Get playlist args for this activity
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // An expander carrying only these settings is handed to the manager as the current
        // playlist before the EXPAND request is sent.
        playlistExpander.playlistId = "Podcast11959/podcast_playlist_17";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11959_Episode";
        Podcast11959_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The request sends resource ids instead of data, and SAVE_AFTER_EXPANDING makes the
        // manager persist the result itself.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11959_track_files);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11959_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11959_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11959_track_types);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11959_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR with status ERROR_EXPANDING, or in
        // onStop.
        startService(intent);
        startProgress();
    }

    // Load playlist from storage
    private void loadPlaylist(long maxAgeMillisecs) {
        // Send a message to the playlist manager intent service
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.action.LOAD",
                null, this, Podcast11959_PlaylistManager.class);
        // Only the file name and maximum age are sent. A PLAYLIST_NOT_LOADED reply makes the
        // receiver fall back to expanding from resources.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11959_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    // Save playlist to storage
    private void savePlaylistState() {
        // Send a message to the playlist manager intent service
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.action.SAVE",
                null, this, Podcast11959_PlaylistManager.class);
        // The intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist before the service starts.
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11959_playlist.json");

        // Hand the playlist to the playlist manager
        Podcast11959_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updateAdapter() {
        // The first call creates the adapter, possibly with a null cache service. Later calls swap
        // the playlist in and attach the cache source once bound.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11959);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSource(audioCacheService);
            }
        }
        // Scrolls back to the saved position after every swap, so a refresh keeps the user's
        // place.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay needs both a playlist and a service.
            if (autoPlayTrack >= 0) {
                // Start playing the track that was requested
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist.
                // The request is consumed either way, so it fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
                    playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index. Without an adapter item
     * or a bound service only the cursor changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);

            // If the file is in the cache service, resume from last position, if any
            if (audioCacheService != null) {
                // A cached resume position of 0 or more is sent as SEEK_TO, so playback continues
                // where the cache recorded it.
                int seekTo = audioCacheService.getCacheIndex(audioItem.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
            }

            startService(intent);
            // Cleared so the title view is looked up again on the next status update.
            trackTitleText = null;
            // If not yet bound, the play intent itself is used to bind, so the service reference
            // arrives through audioConnection.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, index valid, not a live stream, and
        // a phone radio for type 1. Only then is SetRingtoneService started with the item, folder
        // and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as no
        // radio.
        hasPhoneRadio = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneRadio;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String soundTypeName(int ringtoneType) {
        int stringId;
        // Only types 1, 2 and 4 have names, and any other value throws. That is why callers
        // translate menu type 3 into 4 before calling setTrackAsSound.
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private static String analyticsEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private String buildTrackDescription(AudioItem audioItem) {
        // Example: title "T", artist "A", album "B" and a year give "T (A, B, <formatted date>)
        // <uri>", wrapped in listening_to. Without an artist: "T (B, <date>) <uri>". With no title
        // only the URI is used, and with neither the empty string is wrapped.
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear) {
                            // The year string is parsed by DateParser, then formatted as an
                            // abbreviated date for the current locale.
                            Date releaseDate = DateParser.parse(year);
                            title += ", " +
                                    DateUtils.formatDateTime(this, releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasAlbum)
                            title += album;
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(year);
                            title += (hasAlbum ? ", " : "") +
                                    DateUtils.formatDateTime(this, releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    trackDescription = audioItem.uri;
            }
        }

        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11959_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; the next onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the bottom content ad into the same container that onCreate uses.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A -1 swatch leaves the previous value in place.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Builds a per-track menu where group id is the action number and item id is the track index,
     * as decoded by onContextItemSelected. Download, stream, transport and delete options appear
     * only while the cache service is bound; share depends only on shareEnabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without the cache service, only the header and the share entry can be added.
            if (audioCacheService != null) {
                // This branch covers remote items that are not local files and not yet cached. The
                // else branch covers local or already cached items.
                if (audioItem != null &&
                        audioItem.isRemote() &&
                        !audioItem.isLocalFile() &&
                        !audioCacheService.isFileCached(audioItem.uri)) {
                    // Can this audio item be downloaded?
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is additionally hidden while it is
                        // streaming.
                        boolean canDownload = audioCacheService != null &&
                                (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Can the download be cancelled?
                    if (audioCacheService != null &&
                            audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        // Cancel appears only while the cache service reports this URI as
                        // DOWNLOADING.
                        menu.add(13, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Can the file be streamed?
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null &&
                            (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Is this the item that's currently playing or was most recently played?
                    boolean trackIsCurrent = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    // Can the file be paused?
                    if (trackIsCurrent && audioService.isPlaying()) {
                        // Pause is offered only for this playlist's current row while the service
                        // is playing.
                        menu.add(16, index, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Can the file be stopped or rewound?
                    if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop appears for the current row while playing or paused. Rewind also
                        // appears when the service position is past 0.
                        menu.add(17, index, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
                        // For other rows, rewind appears when a cached resume position greater
                        // than 0 exists; it resets that position.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Is this the item that's currently playing or was most recently played?
                    boolean trackIsCurrent = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    // Local or cached items use the playlist's own playback state rather than
                    // asking the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Can the file be played?
                    if (!trackIsCurrent || state != AudioService.PlaybackState.Playing)
                        menu.add(15, index, 0,
                                R.string.audio_context_menu_play);

                    // Pause shows while Playing or Preparing, stop for any state but Stopped, and
                    // rewind when the service position is past 0.
                    if (trackIsCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Can the downloaded file be deleted?
                    if (audioItem != null && audioCacheService.isFileCached(audioItem.uri)) {
                        // Deleting is offered only for files the cache service reports as cached.
                        menu.add(19, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Can the track be shared?
            if (shareEnabled) {
                // Share is added for every valid index whenever sharing is enabled.
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives AudioService broadcasts and applies them only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts when this playlist is not the active one
            if (!isPlaylistActive())
                return;

            // A state change only redraws the list, so the rows can show the new playback state.
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label. They are dropped when the
                // seek bar is null, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the status text, which is also what
                // onSaveInstanceState keeps.
                String errorMessage = intent.getStringExtra(
                        "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts. It redraws the list on status changes, warns when a deleted file
     * belongs to this playlist, rescans after a cache file loads, and toasts errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI is part of this playlist.
                String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null &&
                        playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast11959.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache service loaded, so refresh the cache status of the items
                String filename = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // Only the shared cache file and this podcast's cache file trigger a rescan,
                // matching the files selected when the service connects.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast11959_cache.dat")) {
                        loadCacheStatusTask = new LoadCacheStatusTask();
                        if (loadCacheStatusTask != null) {
                            loadCacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors are shown only when the message is non-empty.
                String msg = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast11959.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startProgress() {
        // With the refresh item present, its action view is expanded and nothing is pending.
        // Without it, progressStartPending is set so onCreateOptionsMenu starts the spinner later.
        boolean inProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            inProgress = false;
        }
        progressStartPending = inProgress;
    }

    private void stopProgress() {
        // Always clears the pending flag, so a later menu rebuild does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the field and is
     * synced to the service and adapter. A failed load triggers an expand, and an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service check compares against the old playlist field, so it runs before the
            // field is replaced. A service holding no playlist also counts.
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist successfully loaded
                boolean iAmTheCurrentlyPlayingTrack =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Every replaced playlist gets repeat OFF and the shuffle mode from
                // currentShuffleMode, whatever the manager's copy held.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

                // Update the playlist to the new contents
                Playlist tempPlaylist = Podcast11959_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves everything unchanged, including the menu.
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the playlist adapter
                    updateAdapter();

                    // Save the playlist
                    savePlaylistState();
                    // When the service held this playlist or none, it is reset to the new playlist
                    // object with player type 2, even where syncServicePlaylist returned early.
                    if (iAmTheCurrentlyPlayingTrack) {
                        // Reinitialize the audio service with the new playlist object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // Playlist failed to load, so expand it from resources
                requestPlaylistExpand();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Playlist was expanded from resources
                boolean iAmTheCurrentlyPlayingTrack =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Same handling as a load, except the playlist is not saved here because the
                // expand request asked the manager to save after expanding.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

                // Update the playlist to the new contents
                Playlist tempPlaylist = Podcast11959_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the playlist adapter
                    updateAdapter();

                    if (iAmTheCurrentlyPlayingTrack) {
                        // Reinitialize the audio service with the new playlist object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a playlist arrived.
                stopProgress();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist successfully saved
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11959.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist manager could not complete an operation
                String playlistStatus = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                // The STATUS extra is parsed with valueOf, which throws IllegalArgumentException
                // for a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // anything here: it stops the spinner.
                if (playlistStatus != null) {
                    PlaylistStatus playlistStatusEnum = PlaylistStatus.valueOf(playlistStatus);
                    switch (playlistStatusEnum) {
                        case ERROR_EXPANDING:
                            stopProgress();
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

            if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The audio service reference is taken from the binder. The service either adopts this
     * playlist or, if it already plays the same one, the activity adopts the service's copy. A
     * cache scan and any pending autoplay follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference is read through the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // and marked active.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // For the same playlist, the activity switches to the service's object, so
                    // both share one current index and state, and the adapter is pointed at it.
                    audioService.playerType = 2;
                    playlist = serviceList;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                loadCacheStatusTask = new LoadCacheStatusTask();
                if (loadCacheStatusTask != null) {
                    // The status of each audio item is loaded and applied to the playlist
                    loadCacheStatusTask.execute();
                }

                // Unlike updateAdapter, this path plays the requested track without checking
                // whether the service is stopped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Refresh the options menu
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect, the shared cache file is selected and this podcast's file preloaded. The
            // same pair is accepted by the LOADED broadcast handler.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast11959_cache.dat");
            // The audio service is marked active only when it holds this playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter gets the service as its cache source, and a scan syncs every item's
            // status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCacheService);
            loadCacheStatusTask = new LoadCacheStatusTask();
            if (loadCacheStatusTask != null) {
                // The status of each audio item is loaded and applied to the playlist
                loadCacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and detaches the adapter's cache source.
            cacheServiceBound = false;
            adapterDataSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource((PlaylistSource) null);
        }
    };

    /**
     * Runs in the background. It reconciles each playlist item's cache entry with the files on
     * disk and starts queued downloads, and, when the audio service is present, updates playback
     * statuses. It reports whether anything changed so the list is redrawn only then.
     */
    final class LoadCacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public LoadCacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Synchronize the cache status of the items in the current playlist
            boolean modified = false;
            // Local copies, since onStop may clear the service or a broadcast swap the playlist
            final AudioCacheService audioCacheService = Podcast11959.this.audioCacheService;
            // If either is missing there is nothing to reconcile, and the task returns false.
            final Playlist playlist = Podcast11959.this.playlist;

            if (playlist != null && audioCacheService != null) {
                // Storage availability and the download-queue setting are read once for the whole
                // scan.
                boolean externalStorageMounted = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadQueueEnabled();

                int trackCount;
                if (audioService != null) {
                    // Get the current track, if the current playlist is the active playlist
                    boolean iAmTheCurrentlyPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is active, so no item here
                    // matches as current.
                    AudioItem currentTrack = iAmTheCurrentlyPlayingTrack ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = playlist.size();

                    // Process each audio item.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        // The loop checks isCancelled before each item, so onStop's cancel ends
                        // the scan early.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean selectedTrackIsCurrent = audioItem.isSameAs(currentTrack);

                            // Check the cache service to see if the item is in the cache
                            if (audioCacheService.hasItem(fileName)) {
                                // Auto-saved entries whose file is gone lose autoSave.
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                                if (cacheItem.autoSave) {
                                    // Remove items whose file is missing
                                    if (!(externalStorageMounted &&
                                            isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setAutoSave(fileName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageMounted &&
                                            isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setAutoSave(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries are downloaded only when the queue is enabled and
                                // the item is remote and not live.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Download queued items
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!iAmTheCurrentlyPlayingTrack || !selectedTrackIsCurrent)) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // Set the playback state of the current track
                            if (iAmTheCurrentlyPlayingTrack && selectedTrackIsCurrent) {
                                // The current track gets STREAMING or PLAYING from the service, or
                                // PAUSED. Any other service state skips the item without counting
                                // a change.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file reconciliation runs. Playback statuses
                    // are left as they are.
                    trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;

                            if (audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                                // Auto-saved entries with their file present are skipped
                                // unchanged. Missing files lose autoSave, and only non-auto-saved
                                // DOWNLOADED entries are checked against disk.
                                if (cacheItem.autoSave) {
                                    if (externalStorageMounted &&
                                            isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAutoSave(fileName, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted &&
                                            isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setAutoSave(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
