/*
 * Shows one podcast playlist as a scrolling list and drives playback, downloads, sharing, track
 * details and ringtone setting for its rows. The playlist comes either straight from resource
 * arrays or from a playlist manager service that loads or expands it and answers with a local
 * broadcast; PlaylistManagerReceiver then installs it, and attachPlaylist lines it up with the
 * audio service. onStart binds the audio and cache services and registers four local receivers,
 * and onStop saves, unbinds and unregisters them again. Playlist, service and cache references are
 * fields shared by the click handlers, the receivers and CacheSyncTask, which reconciles each
 * row's cache status after service connections and cache loads. Ringtone requests pass through a
 * write-settings grant and then a storage permission, and a pending request code and row index
 * carry them between the steps.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the transport buttons and as the playlist adapter's episode-click
 * and context-menu listener, so row taps, long-press menus and button presses all end up in
 * methods of this class.
 */
public class Podcast12072
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static switch read in onCreateItemContextMenu. While it is true, remote items that are not
     * yet cached get the download entries (groups 11 and 12) when their cache status allows them.
     */
    private static boolean cacheActionsEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Text last put in the track title view by setStatusText. It is saved under "StatusText" and
     * reapplied in onCreate, so an error message shown there survives recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Nearly every
     * playback path checks it for null first, because the bind started in onStart completes
     * asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between the cache connection callback and onStop. cacheBindRequested is raised
     * before bindService returns, so onStart does not issue a second bind while the first one is
     * still pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * The four receivers are created and registered with the local broadcast manager in onStart
     * only when null, and onStop unregisters them and sets them to null, so each visible period
     * registers each receiver once.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the task from the latest startCacheSync call. Every call replaces it with a new task,
     * and onStop cancels the task held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog reuses it to fill the sections, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View infoDialogView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved in onSaveInstanceState, reset
     * to 0 for each newly fetched track, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The info strings are written by fillTrackInfo, displayed by onPrepareDialog for dialog 2,
     * and saved and restored through the instance bundle, so the dialog can be rebuilt after
     * rotation without fetching again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog. It is set before
     * showDialog(3) and cleared by showTrackInfo or by cancelling. It is also saved as a
     * parcelable, so a fetch in progress counts as restoring track info in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task. It is cancelled with interruption when the progress dialog is
     * cancelled, and again in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status lookup returned null. hasNewHtml compares against
     * it so that the same stream is not looked up again, and it is kept in the instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * selects the load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are available.
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action. It is null before the menu is built and when needRefreshAction
     * removed the action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the expand animation should run, including when it has to wait for the menu
     * item. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh action stays in the options menu at all. It is set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved so onCreate can tell that a recreation happened while the dialog
     * was open.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so the current index and state are shared
     * with the service.
     */
    private Playlist playlist;
    private PlaylistSource cacheSource;
    private SeekBar seekBar;
    /**
     * setCurrentTime and setStatusText look these views up on first use. onStop drops
     * trackTitleView and seekBar, and every update checks for null.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Theme colour index, fetched once in onCreate from ActivityUtils.getThemeColor while still
     * -1. It is also passed to ActivityUtils.getAppName when the fallback share text is built.
     */
    int colorIndex = -1;
    /**
     * A ringtone request waiting on permissions. The code is 1 for a ringtone, 2 for a
     * notification sound and 3 for an alarm, and the item id is the playlist row; -1 in either
     * means nothing is pending. Both survive the permission dialog and the system settings screen,
     * and both are cleared once the chain ends.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so a quick series of repeat changes replaces the text
     * instead of queueing toasts.
     */
    private Toast toast = null;
    private int lastPlayedPosition = -536870913;
    private int lastSavedPosition = -536870913;
    /**
     * Same bound and requested pair as for the cache service, here for the audio service.
     * playTrackAt also binds when the service is not yet bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The context menu's ringtone, notification and alarm groups (1, 2 and 3) act only when the
     * matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled controls the share entry in the item context menu and its handling.
     * shareMenuEnabled controls the share action in the toolbar menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blink timer. Each run shows the time view when this is true and hides
     * it when false, then flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * fetch callbacks change the dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation, read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when there is none. It is
     * read only on a fresh start, so a rotation does not restart playback, and it is reset to -1
     * after one use.
     */
    private int autoPlayTrack = -1;

    // Connection to AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is read. The result is
            // checked for null just below, before any playlist comparison.
            Podcast12072.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast12072.this.serviceBound = true;
            // Three outcomes. If the service already holds a non-empty playlist that is the same
            // as ours, ours is swapped for the service's instance so both share the current index
            // and state. If it holds a different non-empty playlist, nothing changes and it keeps
            // playing its own. If it holds none, or an empty one, ours is handed over.
            if (Podcast12072.this.playlist != null && Podcast12072.this.audioService != null) {
                Playlist servicePlaylist = Podcast12072.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast12072.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast12072.this.playlist = servicePlaylist;
                        // Every place in this class that hands a playlist to the service sets
                        // player type 2. The same value goes into the PLAYER_TYPE extra of the
                        // play and start intents.
                        Podcast12072.this.audioService.playerType = 2;
                        Podcast12072.this.audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast12072.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast12072.this.audioService.setPlaylist(Podcast12072.this.playlist);
                    Podcast12072.this.audioService.playerType = 2;
                    Podcast12072.this.audioService.setActive(true);
                }
                // Runs a cache sync now that the service's current item can be compared with each
                // row.
                Podcast12072.startCacheSync(Podcast12072.this);
                // An explicit index from the launch intent wins over a pending start at track 0,
                // and each request is used once. Example: autoPlayTrack 4 plays index 4, then both
                // are cleared, so a later reconnect plays nothing.
                if (Podcast12072.this.autoPlayTrack >= 0) {
                    Podcast12072.this.playTrackAt(Podcast12072.this.autoPlayTrack);
                    Podcast12072.this.autoPlayTrack = -1;
                    Podcast12072.this.autoPlayPending = false;
                } else if (Podcast12072.this.autoPlayPending) {
                    Podcast12072.this.playTrackAt(0);
                    Podcast12072.this.autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track action now that the service is known.
            Podcast12072.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops. audioService keeps its old reference and
            // serviceBindRequested stays set.
            Podcast12072.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // switchFile selects the shared "audio_cache.dat", then preloadFile asks for this
            // screen's own cache file as well. A LOADED broadcast naming either file later
            // triggers another sync in AudioCacheServiceReceiver.
            Podcast12072.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast12072.this.cacheBound = true;
            Podcast12072.this.audioCacheService.switchFile("audio_cache.dat");
            Podcast12072.this.audioCacheService.preloadFile("Podcast12072_cache.dat");
            // Marks the audio service active again when it is already playing this screen's
            // playlist.
            if (Podcast12072.this.audioService != null && Podcast12072.this.playlist != null
                    && Podcast12072.this.playlist.isSamePlaylist(Podcast12072.this.audioService.getPlaylist())) {
                Podcast12072.this.audioService.setActive(true);
            }
            // The adapter reads download status from the cache service, so it gets the service as
            // soon as the bind completes.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast12072.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(Podcast12072.this.audioCacheService);
            }
            // Both connections start a sync, because the task changes nothing until the playlist
            // and the cache service are both present.
            Podcast12072.startCacheSync(Podcast12072.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the cache references the list uses, so rows stop reading from a disconnected
            // service. audioCacheService itself is cleared in onStop.
            Podcast12072.this.cacheBound = false;
            Podcast12072.this.cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast12072.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };
    // Toggles the visibility of the current time view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Example: starting with blinkVisible false, successive runs set INVISIBLE, VISIBLE,
            // INVISIBLE, so the time display blinks at the timer's rate.
            if (Podcast12072.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Podcast12072.this.blinkVisible) {
                    view = Podcast12072.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Podcast12072.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Podcast12072.this.blinkVisible = !Podcast12072.this.blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the playback position from the service and writes it to the seek bar and the
            // time view. A position of -1 shows "0:00".
            if (Podcast12072.this.audioService != null) {
                if (Podcast12072.this.seekBar != null) {
                    int position = Podcast12072.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast12072.this.seekBar.setProgress(position);
                        Podcast12072.setCurrentTime(Podcast12072.this, TimeFormatter.formatTime(position));
                    } else {
                        Podcast12072.this.seekBar.setProgress(position);
                        Podcast12072.setCurrentTime(Podcast12072.this, "0:00");
                    }
                    // Re-posts itself one second later only while playing. Updates therefore stop
                    // after a pause or stop, and a new post is needed to resume them.
                    if (Podcast12072.this.audioService.isPlaying()) {
                        Podcast12072.this.seekBar.postDelayed(Podcast12072.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent using the caller's request code.
     * onContextItemSelected hands the result to the cache service together with the
     * download-and-play request.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, Podcast12072.buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager prefix and the title when it is
     * non-empty. It also carries a second PendingIntent asking the playlist manager to load this
     * screen's saved playlist file, whose request code comes from RequestCodes.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String text) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast12072_PlaylistManager.getPackagePrefix());
        if (text != null && !text.isEmpty()) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", text);
        }
        Intent loadIntent = Podcast12072_PlaylistManager.buildLoadIntent(context, "Podcast12072_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Produces the text shared for one item. With a title the result is "title (details) uri",
     * where the details are artist, album and formatted date joined by ", ", and the parentheses
     * are dropped when all three are empty. Without a title it is the URI alone, and with neither
     * it is empty. The result is wrapped in the listening_to string. Example: title "Ep 1", album
     * "Series", a date and no artist give "Ep 1 (Series, <date>) " followed by the URI.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted through DateUtils as an
                            // abbreviated date without a time, using this activity as the context.
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Last permission step for ringtone requests. The request is remembered first. If the storage
     * write permission is missing, either a rationale dialog is shown or the system prompt is
     * raised directly, and the answer returns through onRequestPermissionsResult with the same
     * request code. When the permission is already held, the ringtone is set at once and the
     * pending request is cleared.
     */
    private void requestStorageAccess(int requestCode, int itemId) {
        this.permissionRequestCode = requestCode;
        this.permissionItemId = itemId;
        // 0 is PERMISSION_GRANTED, so any other value means the permission still has to be
        // requested.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is the negative button and -1 the positive one. showPermissionDialog
                        // wires this one listener to both buttons, so the switch tells them apart,
                        // and only OK keeps the pending request alive for the permission result.
                        switch (which) {
                            case -2: {
                                Podcast12072.this.permissionRequestCode = -1;
                                Podcast12072.this.permissionItemId = -1;
                                return;
                            }
                            case -1:
                                ActivityCompat.requestPermissions(Podcast12072.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast12072.this.permissionRequestCode);
                                return;
                            default: {
                                Podcast12072.this.permissionRequestCode = -1;
                                Podcast12072.this.permissionItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast12072.this.permissionRequestCode = -1;
                        Podcast12072.this.permissionItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification sound) and
        // 3 to 4 (alarm). onRequestPermissionsResult uses the same mapping.
        switch (requestCode) {
            case 1:
                this.setAsRingtone(itemId, 1);
                break;
            case 2:
                this.setAsRingtone(itemId, 2);
                break;
            case 3:
                this.setAsRingtone(itemId, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with the age limit sent
     * as MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000 ms, which is one day, and
     * onCreate passes 0 when a track info dialog is being restored. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.action.LOAD", null, this, Podcast12072_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12072_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called from the fetch task callbacks and the asset error path. It drops the task and the
     * pending item at once, then posts the UI work to the main handler: remove the progress
     * dialog, fill the info fields, reset the scroll to the top, and show dialog 2, whose contents
     * onPrepareDialog fills in.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast12072.this.removeDialog(3);
                    Podcast12072.fillTrackInfo(Podcast12072.this, audioItem, shoutcastInfo);
                    Podcast12072.this.infoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the sections only when it is set.
                    Podcast12072.this.showingTrackInfo = true;
                    Podcast12072.this.showDialog(2);
                    Podcast12072.this.setStatusText(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores the enum name under
     * REPEAT_MODE in a named shared-preferences file with a synchronous commit. A null or empty
     * message skips the toast; the options-menu callers pass null, and the repeat button passes a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Static helper that writes the info fields of the given activity. With stream info, the title
     * gets the current song as a separate paragraph, and the stream section lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always set empty, so onPrepareDialog hides those sections. Example: title "Radio" with song
     * "News" gives "Radio", a blank line, then "News"; an empty song title leaves just "Radio".
     */
    static void fillTrackInfo(Podcast12072 podcast12072, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Stream info is compared by reference with the object ShoutcastInfo.empty() returns. Only
        // a non-null object other than that one fills the stream section.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            podcast12072.infoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(podcast12072.getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(podcast12072.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newline)
                    .append(podcast12072.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(newline)
                    .append(podcast12072.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(newline)
                    .append(podcast12072.getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            podcast12072.infoTitle = audioItem.title;
            shoutcastText = "";
        }
        podcast12072.infoShoutcast = shoutcastText;
        podcast12072.infoArtist = "";
        podcast12072.infoAlbum = "";
        podcast12072.infoYear = "";
        podcast12072.infoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant. Back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns false for a missing service or a null or empty name. Otherwise the service resolves
     * the name to a path, and the file's existence decides.
     */
    static boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than the last one whose stream lookup failed. A null URL
     * gives false, so no lookup is started for it.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone chain when the app may not change system settings. The OK button
     * opens the system page for granting write-settings to this package with request code 50, and
     * onActivityResult continues to the storage step if the grant was given. Cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.permissionRequestCode = requestCode;
        this.permissionItemId = itemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2: {
                        Podcast12072.this.permissionRequestCode = -1;
                        Podcast12072.this.permissionItemId = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                        Podcast12072.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Podcast12072.this.permissionRequestCode = -1;
                        Podcast12072.this.permissionItemId = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast12072.this.permissionRequestCode = -1;
                Podcast12072.this.permissionItemId = -1;
            }
        });
    }

    /**
     * Static helper that lines a newly loaded playlist up with what the service plays. If the
     * service's playlist differs from this screen's current one but is the same playlist as the
     * new one, the new playlist takes the service's current position. That is the service's own
     * index while it still points at the service's current item, and otherwise that item's
     * position in the new list, found by item and then by URI. The state is copied, and the new
     * playlist goes to the service.
     */
    static void attachPlaylist(Podcast12072 podcast12072, Playlist playlist) {
        if (podcast12072.audioService != null && playlist != null) {
            Playlist servicePlaylist = podcast12072.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaults();
                if (!servicePlaylist.isEqualTo(podcast12072.playlist)) {
                    // A service playing some other playlist is left untouched, because the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), podcast12072.audioService.getCurrentItem())) {
                        AudioItem currentItem = podcast12072.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is at index 3 on item X of the old instance. If
                            // X now sits at 5 in the new list, indexOf finds 5 and the current
                            // index becomes 5. If neither the item nor the URI is found, the index
                            // stays -1, fails isValidIndex, and the current index is not changed.
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.state = podcast12072.audioService.getState();
            }
            // Also reached when the service had no playlist, so the new one is installed there as
            // well.
            podcast12072.audioService.setPlaylist(playlist);
            podcast12072.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for the instance bundle and shows it in the track title view. The view is
     * looked up only when the cached reference is null.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The index is set on the playlist, but the item comes from the
     * adapter, and nothing plays without an adapter, an item or a service. The service gets the
     * playlist, and a PLAY intent carries the index. When the cache service has a non-negative
     * entry for the URI, that value goes along as SEEK_TO. The service is also bound when it is
     * not already bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int seekTo = this.audioCacheService.getCacheIndex(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekTo);
                }
            }
            this.startService(intent);
            // The title view reference is dropped, so the next setStatusText finds the view again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs the checks in order and reports the first failing one with a toast: storage mounted,
     * playlist present, valid index, not a live stream, and for type 1 only, a device with a phone
     * radio. When all of them pass, the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Podcast12072.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony. Notification and alarm sounds
                    // are allowed on devices without a phone radio.
                    if (!this.isCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, and in this class setAsRingtone is called only
     * with 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Returns "podcast_event", the lower-cased activity type with a suffix.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it
     * afterwards. The template playlist (id, manual expansion, shuffle mode, repeat off, detail
     * screen) is handed over through setCurrentPlaylist before the intent is sent.
     * PLAYLIST_EXPANDED stops the refresh animation started here, and so does an ERROR broadcast
     * whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12072_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Podcast12072/podcast_playlist_6";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12072_Episode";
        Podcast12072_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12072_track_files);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12072_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12072_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12072_track_types);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12072_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Installs the playlist in the list, then carries out any pending auto-play. The adapter is
     * created on the first call and updated in place afterwards, and the saved scroll position is
     * applied each time. Auto-play needs both the playlist and the service, so when either is
     * missing the pending values are kept for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                    R.layout.podcast_list_row_podcast12072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheSource(this.audioCacheService);
                }
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // since the test reads isStopped() || (isPaused() && !samePlaylist). Example: a
                // service paused on this playlist keeps its paused track, no track is started, and
                // autoPlayTrack is still reset to -1.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Starts from SEQUENTIAL. The playlist's mode, then the service's, are read only when that
     * starting value is null, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Static helper that writes the time text, finding the view on first use.
     */
    static void setCurrentTime(Podcast12072 podcast12072, String text) {
        if (podcast12072.currentTimeView == null) {
            podcast12072.currentTimeView = (TextView) podcast12072.findViewById(R.id.time_current);
        }
        if (podcast12072.currentTimeView != null) {
            podcast12072.currentTimeView.setText(text);
        }
    }

    /**
     * Scrolls the list to the row index stored under "listIndex" in this activity's preferences,
     * or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1. It also stores the playlist's state name and current index. It runs in onPause
     * and before a manual refresh, so restoreScrollPosition can bring the list back.
     */
    private void saveScrollState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23, changing system settings needs a separate grant checked with
     * Settings.System.canWrite. Earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new sync task on each call. AsyncTask.execute runs tasks one after another on the
     * shared serial executor, so overlapping calls queue instead of running together.
     */
    static void startCacheSync(Podcast12072 podcast12072) {
        podcast12072.cacheSyncTask = podcast12072.new CacheSyncTask();
        if (podcast12072.cacheSyncTask != null) {
            podcast12072.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, and a null telephony manager counts as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view while the playlist manager works. The flag ends up
     * true only when the item does not exist yet, and onCreateOptionsMenu checks it and starts the
     * animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // Menu item not created yet; start once it is
            pending = true;
        }
        this.refreshAnimating = pending;
    }

    /**
     * Collapses the action view when the item exists, and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Hands the playlist to the manager through its static current playlist before sending SAVE,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.action.SAVE", null, this, Podcast12072_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME", "Podcast12072_playlist.json");
        Podcast12072_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast12072_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast12072_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // Remote branch. Example: a remote item with status NONE that is not current shows
                // Download and play, Download, and Stream. Once it is DOWNLOADING, Cancel download
                // is the only entry among these.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !this.audioCacheService.isFileCached(audioItem.uri)) {
                    if (cacheActionsEnabled) {
                        CacheItem.CacheStatus status;
                        boolean canDownload;
                        if (this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null
                            && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    boolean canStream;
                    if (this.audioCacheService != null
                            && (status = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this playlist and the
                    // row is the playlist's current index. Pause, stop and rewind depend on that.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getCacheIndex(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // The local branch uses the playlist's own state. attachPlaylist copies it
                    // from the service, and onServiceConnected shares it by adopting the service's
                    // instance.
                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered unless this row is current and already playing. Pause is
                    // offered while playing or preparing, and stop in any state except stopped.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getCacheIndex(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && this.audioCacheService.isFileCached(audioItem.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whatever the cache state, as long as the row index is valid.
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast12072_activity_title);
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemId != -1) {
                    this.requestStorageAccess(this.permissionRequestCode, this.permissionItemId);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    Podcast12072.buildEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                    // a toast for each new mode.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog, and its onPrepareDialog starts the fetch for the
        // stored item.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone chain for groups 1 to 3: the write-settings grant first if needed, then the
            // storage permission, then setAsRingtone. Example: group 3 with settings already
            // writable calls requestStorageAccess(3, row), which ends in setAsRingtone(row, 4) for
            // an alarm.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Sharing one row uses describeItem. The app-name variant is used only when that text
            // is empty.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.describeItem(audioItem);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.colorIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Download and play. The play PendingIntent takes its request code from
            // RequestCodes.next(); PendingIntents that differ only in extras count as the same
            // one, so the request code keeps each item's intent separate. With the cache service
            // bound the download starts directly, and otherwise through a DOWNLOAD intent with
            // AUTOPLAY extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast12072.buildPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            Podcast12072.buildEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when no PendingIntent could be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only. The bound service is called directly, and an unbound one receives a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.startDownload(audioItem.uri, false);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and Play both start the row through playTrackAt.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                Podcast12072.buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current row of the playlist the service is playing.
            // For any other row the entry does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind. On the current row of the playing playlist the player seeks to 0 and the
            // cached value for the URI is set to 0; on any other row only the cached value is
            // reset. Rows are redrawn when something changed, and without a cache service a
            // non-current row is left as it is.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheSize(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheSize(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound service, or through a DELETE intent when unbound. The
            // DELETED broadcast later shows a toast for rows of this playlist.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.deleteCached(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast12072_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.colorIndex == -1) {
            this.colorIndex = ActivityUtils.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // Track info counts as being restored when the dialog was showing or a fetch was pending.
        // That decides the load's age limit further down.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            // These restore the refresh action and its animation state, so onCreateOptionsMenu can
            // rebuild the action and resume the animation.
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation after a rotation does not
        // repeat an auto-play.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Podcast12072_PlaylistManager.isBusyLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12072_track_types, R.array.Podcast12072_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day. Restoring a track info dialog passes 0 instead.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, with the same settings expandPlaylist uses, and shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Podcast12072/podcast_playlist_6";
                Playlist.PlaylistExpander loaded = playlistExpander.fromResources(this, R.array.Podcast12072_track_files,
                        R.array.Podcast12072_track_titles, R.array.Podcast12072_track_descriptions, R.array.Podcast12072_track_types);
                loaded.expandMode = Playlist.ExpandMode.MANUAL;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast12072_Episode";
                this.playlist = loaded.build();
                this.refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // Only a fresh instance recomputes these; a recreated one keeps the restored
                // values.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12072_track_types,
                        R.array.Podcast12072_track_files);
            }
            // If the manager is expanding, the refresh animation is resumed, waiting for the menu
            // when needed.
            if (Podcast12072_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast12072.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast12072.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a fetch is running, cancelling the progress dialog cancels it with
                // interruption and removes the dialog, so the next showDialog(3) builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast12072.this.infoTask != null) {
                            Podcast12072.this.infoTask.cancel(true);
                            Podcast12072.this.infoTask = null;
                            Podcast12072.this.pendingTrackInfoItem = null;
                            Podcast12072.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is kept only when shareMenuEnabled is set; show-as-action 2 is
        // SHOW_AS_ACTION_ALWAYS.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only when needRefreshAction is set, and a pending refresh
        // animation starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad after a delayed ad load.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Go to current track opens the detail screen only when the service plays this playlist
        // and it has a current index; otherwise a toast appears. Refresh saves the scroll position
        // first and then re-expands the playlist. The repeat items set the mode without a toast.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast12072_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast12072_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                this.saveScrollState();
                this.expandPlaylist();
                Podcast12072.buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share: {
                // The share text prefers the service. Its now-playing text, unless empty or equal
                // to no_track, is wrapped in listening_to and followed by the current item's URI.
                // Without an active service the playlist's current item goes through describeItem,
                // and with nothing at all the app name is used. Example: now-playing "Song" and
                // URI u give listening_to("Song") + " " + u.
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.colorIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollState();
        this.retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.infoDialogView != null) {
                TextView titleView = (TextView) this.infoDialogView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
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
                View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
                View albumLine = this.infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.infoDialogView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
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
                View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
                View yearLine = this.infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.infoDialogView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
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
                View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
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
                View descriptionHeading = this.infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.infoDialogView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast12072.this.infoScrollY);
                                }
                            });
                        }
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
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask unless this URI already failed once, in which
                // case the info shows at once without a stream section. A null result records the
                // URI before the info is shown.
                if (audioItem.type.isLiveStream()) {
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo == null) {
                                    // Remember the stream so the status page is not fetched again
                                    Podcast12072.this.lastBadHtml = audioItem.uri;
                                }
                                Podcast12072.this.showTrackInfo(audioItem, shoutcastInfo);
                            }
                        });
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                // Files and assets share one listener. It ignores the fetched fields and shows the
                // item's own title and description.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        Podcast12072.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                };
                // Assets are opened relative to the playlist folder. Example: folder "audio" and
                // URI "a.mp3" open "audio/a.mp3", and a null or empty folder opens "a.mp3". If
                // opening fails, basic info is shown through a posted call.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Podcast12072.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(metadataListener);
                this.infoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed from a posted runnable, after
            // the preparation has finished.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Podcast12072.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            Playlist playlist = this.playlist;
            boolean visible = false;
            if (playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.permissionItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast12072_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound with the START action and player type 2. BIND_AUTO_CREATE
        // creates the service when needed, and the connection callback fills audioService later.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.switchFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast12072_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast12072_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // requestSave runs before the unbind, while the reference may still be set.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // updateService is decided before the field is replaced. It is false when there is no
            // service or the service plays a different playlist than the old one, so a foreign
            // playlist is not replaced.
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Podcast12072.this.audioService == null
                        || Podcast12072.this.audioService.getPlaylist() != null
                        && !Podcast12072.this.audioService.getPlaylist().isSamePlaylist(Podcast12072.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast12072.this.getShuffleMode();
                Playlist loaded = Podcast12072_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Podcast12072.this.playlist = loaded;
                    Podcast12072.this.playlist.repeatMode = repeatMode;
                    Podcast12072.this.playlist.shuffleMode = shuffleMode;
                    Podcast12072.attachPlaylist(Podcast12072.this, Podcast12072.this.playlist);
                    Podcast12072.this.refreshAdapter();
                    // A loaded playlist is saved back at once. The expanded one is not, because
                    // the expand request asked the manager to save after expanding.
                    Podcast12072.this.savePlaylist();
                    if (updateService) {
                        Podcast12072.this.audioService.setPlaylist(Podcast12072.this.playlist);
                        Podcast12072.this.audioService.playerType = 2;
                    }
                    Podcast12072.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast12072.this.expandPlaylist();
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast12072.this.audioService == null
                        || Podcast12072.this.audioService.getPlaylist() != null
                        && !Podcast12072.this.audioService.getPlaylist().isSamePlaylist(Podcast12072.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast12072.this.getShuffleMode();
                Playlist expanded = Podcast12072_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast12072.this.playlist = expanded;
                    Podcast12072.this.playlist.repeatMode = repeatMode;
                    Podcast12072.this.playlist.shuffleMode = shuffleMode;
                    Podcast12072.attachPlaylist(Podcast12072.this, Podcast12072.this.playlist);
                    Podcast12072.this.refreshAdapter();
                    if (updateService) {
                        Podcast12072.this.audioService.setPlaylist(Podcast12072.this.playlist);
                        Podcast12072.this.audioService.playerType = 2;
                    }
                    Podcast12072.this.supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist was delivered.
                Podcast12072.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR carries a status here. It must be a PlaylistStatus constant name, since
            // valueOf throws for any other text, and only ERROR_EXPANDING stops the animation.
            if (!"com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalnodor.murottalalquran.quranmp3.Podcast12072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Podcast12072.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast12072.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE skip this block and go to the URI lookup at the
            // bottom. CANCELLED matches none of the inner tests.
            if (!"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast12072.this.playlist != null
                            && Podcast12072.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast12072.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Only the two cache files this screen selects trigger a sync; loads of other
                // files are ignored.
                if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast12072_cache.dat"))) {
                        Podcast12072.startCacheSync(Podcast12072.this);
                        RecyclerView.Adapter adapter = Podcast12072.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast12072.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && Podcast12072.this.playlist != null) {
                Podcast12072.this.playlist.indexOfUri(uri);
            }
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped before the action is examined.
            if (!Podcast12072.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast12072.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast12072.this.seekBar != null) {
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    Podcast12072.this.seekBar.setProgress(position);
                    Podcast12072.setCurrentTime(Podcast12072.this, TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast12072.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask
            extends AsyncTask<Void, Integer, Boolean>
    {
        public CacheSyncTask() {
        }

        /**
         * Runs on a worker thread. For every row with a cache entry, an autoSave entry loses
         * autoSave when its file is gone or storage is unavailable. A DOWNLOADED entry gains
         * autoSave when its file exists and falls back to NONE when it does not. With the audio
         * service present, queued entries start downloading when allowed, and stale PLAYING or
         * STREAMING marks become STOPPED. The loop stops early on cancel, and the result says
         * whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = Podcast12072.this.playlist;
            AudioCacheService currentCacheService = Podcast12072.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && currentCacheService != null) {
                boolean storageReady = StorageUtils.isStorageAvailable();
                boolean autoDownloadAllowed = StorageUtils.isDownloadQueueEnabled();
                if (Podcast12072.this.audioService != null) {
                    boolean isThisPlaylist = Podcast12072.this.playlist.isSamePlaylist(Podcast12072.this.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isThisPlaylist ? Podcast12072.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast12072.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast12072.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (currentCacheService.hasItem(uri)) {
                                CacheItem cacheItem = currentCacheService.getCacheItem(uri);
                                if (cacheItem.autoSave) {
                                    // Example: an autoSave entry whose file was deleted from
                                    // storage gets autoSave false and changed becomes true, so
                                    // onPostExecute redraws the rows.
                                    if (!(storageReady && Podcast12072.isCachedFileOnDisk(currentCacheService, cacheItem.fileName))) {
                                        currentCacheService.setAutoSave(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && Podcast12072.isCachedFileOnDisk(currentCacheService, cacheItem.fileName)) {
                                        currentCacheService.setAutoSave(uri, true);
                                    } else {
                                        currentCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Only remote, non-live items are downloaded; QUEUED entries for
                                // other items stay queued.
                                if (autoDownloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        currentCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isThisPlaylist || !isCurrentItem)) {
                                    currentCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its mark from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other state
                            // the row is skipped and does not count as a change.
                            if (isThisPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                if (Podcast12072.this.audioService.isPlaying()) {
                                    if (Podcast12072.this.audioService.isStreaming()) {
                                        service = currentCacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = currentCacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!Podcast12072.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = currentCacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; stream and queue marks
                    // are left alone.
                    int count = Podcast12072.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast12072.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (currentCacheService.hasItem(uri)) {
                                CacheItem cacheItem = currentCacheService.getCacheItem(uri);
                                if (cacheItem.autoSave) {
                                    if (storageReady && Podcast12072.isCachedFileOnDisk(currentCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    currentCacheService.setAutoSave(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && Podcast12072.isCachedFileOnDisk(currentCacheService, cacheItem.fileName)) {
                                        currentCacheService.setAutoSave(uri, true);
                                    } else {
                                        currentCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast12072.this.playlist != null) {
                AudioCacheService service = currentCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread, and the rows are redrawn only when the task completed and
            // changed something.
            if (!isCancelled() && changed && Podcast12072.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast12072.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
