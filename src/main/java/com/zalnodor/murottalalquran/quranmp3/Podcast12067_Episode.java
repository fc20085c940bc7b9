package com.zalnodor.murottalalquran.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one podcast episode. While visible it binds to AudioService and
 * AudioCacheService and listens to their local broadcasts. All of these are released in onStop.
 */
public class Podcast12067_Episode extends AndromoActivity
{
    /**
     * -1 until onCreate reads the theme index from preferences.
     */
    int themeIndex = -1;
    private boolean audioConnected; // Tracks the connection state
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver; // Broadcast receiver to get notified from the AudioService
    private FileDownloaderReceiver downloaderReceiver;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver; // Broadcast receiver to get notified from the AudioCacheService about internal cache operations
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist. -1 means none is shown. Saved under "Track" when the
     * activity is recreated.
     */
    private int trackIndex = -1;
    private boolean showShareAction = true; // Should the share action be shown
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created at construction, so it posts to the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB value. The default is white with alpha 0xDF until applyAccentColor replaces it.
     */
    private int accentColor = 0xDFFFFFFF;  // Accent color of the buttons and texts
    private int toolbarColor;  // The actual toolbar color

    // Views are looked up lazily; the status text and the seek bar are cleared in onStop
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress; // Used to show download progress

    /**
     * Shared by all instances and checked before any download entry is offered.
     */
    private static boolean downloadEnabled = true;

    private static ParentChecker parentChecker = new ParentChecker();  // Used to check whether the parent activity can be reached

    /**
     * Gets the title of this activity for tracking purposes
     * @return Title of this activity
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12067_activity_title);
    }

    /**
     * Gets the type of this activity
     * @return Type of this activity
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Determines, whether the Activity is handling the color setting of the ActionBar.
     * @return Returns true, when the ActionBar's color change is handled inside the Activity
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gets the names of the parent classes
     * @return An array of classnames
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determines, whether parent activity is reachable.
     * @return True, when parent is reachable
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets whether toolbar showing is enabled
     * @return Showing the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Gets whether this is a detail activity
     * @return Always true
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Overrides Back key behavior
     */
    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    /**
     * Called when a MenuItem in the context menu is selected
     *
     * @param item MenuItem that has been selected
     * @return True when the item was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Ids 11 to 19 are the entries added in onCreateContextMenu. Cases that break instead of
        // returning continue after the switch and return true.
        switch(item.getItemId())
        {
            case 11: // Download this episode to the cache, then play it
            {
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ( track != null )
                    {
                        // A new code is taken for every download-and-play request.
                        int notificationId = RequestCodes.next();

                        // Create a PendingIntent, which will be launched when the download completes
                        PendingIntent notificationIntent = Podcast12067.buildPendingIntent(this,playlist,trackIndex,track.title,notificationId);

                        // A bound service is called directly. Otherwise the request goes through
                        // startService, with the URL and the auto-play intent as extras.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.startDownloadWithOptions(getCurrentFileUrl(),false,true,
                                    notificationIntent); // Tell the service to start downloading this file
                        }
                        else
                        {
                            // Start the service to download the file, passing a FROM_URI extra and a PendingIntent for auto-play
                            Intent downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", notificationIntent);
                            startService(downloadIntent);
                        }

                        break;
                    }
                }

                return true;
            }
            case 12: // Download
            {
                if ( audioCacheService != null )
                {
                    audioCacheService.startDownload(getCurrentFileUrl(),false); // Tell service to start download this file
                }
                else
                {
                    // Start the service to download the file, passing a FROM_URI extra
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            case 13: // Cancel download
            {
                if ( audioCacheService != null )
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            }
            case 15: // Play with the current play mode
            case 14: // Stream
            {
                // 14 always streams. 15 uses the play mode read from preferences in onStart.
                startPlayback(item.getItemId() == 14 ? PlayerType.STREAM : playMode);

                break;
            }
            case 16: // Pause
            {
                if ( isCurrentTrackPlaying() )
                {
                    pausePlayback();
                }

                return true;
            }
            case 17: // Stop
            {
                if ( isPlaylistPlaying() )
                {
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }
            case 18: // Rewind
            {
                if (isPlaylistPlaying())
                {
                    // isPlaylistPlaying() only returns true with a bound audioService, so
                    // audioService is non-null here.
                    audioService.seekTo(0);
                    if ( audioCacheService != null && playlist != null )
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if ( current != null )
                        {
                            audioCacheService.setCacheSize(current.uri,0); // Resets the saved position
                        }
                    }

                    // getSeekBar() looks the bar up first, so the seekBar field is set before it
                    // is used.
                    if ( getSeekBar() != null && isCurrentTrackPlaying() )
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case 19: // Delete
            {
                if ( audioCacheService != null )
                {
                    audioCacheService.deleteCached(getCurrentFileUrl()); // Tell service to delete file
                }
                else
                {
                    // Start the service to delete the file, passing a FROM_URI extra to the current URL
                    Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Called when the activity is starting
     *
     * @param bundle Contains the data it most recently supplied in onSaveInstanceState(Bundle)
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12067_activity_title);

        // Inflate the episode controls
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if ( controlsView != null )
        {
            // The stub is replaced by episode_controls. With NO_ID the inflated root keeps its own
            // id instead of taking the stub's id.
            controlsView.setLayoutResource(R.layout.episode_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();
            if ( inflatedView == null )
            {
                controlsView.setVisibility(View.GONE);
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if ( buttonsView == null )
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if ( buttonsView != null )
        {
            registerForContextMenu(buttonsView);
        }

        // Find out theme
        if ( themeIndex == -1 )
        {
            String prefKey = "com.zalnodor.murottalalquran.quranmp3.Podcast12067";
            themeIndex = ActivityUtils.getActivityIndex(this,prefKey);
        }

        // Get track index saved by the system if exists
        if ( bundle != null )
        {
            // Matches the key written in onSaveInstanceState. Bundle.getInt returns 0 if the key
            // is absent.
            trackIndex = bundle.getInt("Track");
            if ( playlist != null )
            {
                if ( trackIndex != -1 )
                {
                    showTrack(trackIndex);
                }
            }
        }

        // If track index is unknown, then get the episode's index from the passed parameter
        if ( playlist != null && trackIndex == -1 )
        {
            Intent intent = getIntent();
            if ( intent != null )
            {
                int index = intent.getIntExtra("TRACK_INDEX",-1);

                playlist = Podcast12067_PlaylistManager.getLastPlaylist();

                showTrack(index);
            }
        }

        AdLoader.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up accent color
        applyAccentColor(-1);
    }

    /**
     * Called when the context menu for this view is being built.
     *
     * @param menu ContextMenu which is about to be shown.
     * @param view View for which the context menu is being constructed.
     * @param menuInfo Extra information about the item for which the context menu should be shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu,view,menuInfo);

        if ( menu == null ) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Only the header is added until both the cache service and a playlist are available.
        if ( audioCacheService != null && playlist != null )
        {
            AudioItem track = playlist.getItem(trackIndex);
            // This branch covers cacheable tracks that are not cached yet. Cached or non-cacheable
            // tracks get the plain Play entries in the else branch.
            if ( track != null && track.isRemote() && !audioCacheService.isFileCached(getCurrentFileUrl()) )
            {
                // Only allow download when the track can be cached and file is not in cache
                if ( downloadEnabled && isDownloadable(getCurrentFileUrl()) )
                {
                    addMenuItem(menu,11,R.string.audio_context_menu_download_and_play);

                    addMenuItem(menu,12,R.string.audio_context_menu_download);
                }

                if ( isQueuedOrDownloading( getCurrentFileUrl() ) )
                {
                    addMenuItem(menu,13,R.string.audio_context_menu_cancel_download);
                }

                boolean streamEnabled;
                // Streaming is offered only when the file is in none of the streaming,
                // downloading, downloaded, playing or paused states.
                if ( audioCacheService != null && audioCacheService.getStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.STREAMING
                     &&
                     audioCacheService.getStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.DOWNLOADING
                     && audioCacheService.getStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.DOWNLOADED
                     && audioCacheService.getStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.PLAYING
                     && audioCacheService.getStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.PAUSED
                    )
                {
                    streamEnabled = true;
                }
                else
                {
                    streamEnabled = false;
                }

                if ( streamEnabled )
                {
                    addMenuItem(menu,14,R.string.audio_context_menu_stream);
                }

                // isCurrentTrackPlaying() can only be true with a bound audioService, so
                // audioService is non-null before isPlaying() is called.
                if ( isCurrentTrackPlaying() && audioService.isPlaying() )
                {
                    addMenuItem(menu,16,R.string.audio_context_menu_pause);
                }

                if ( isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) )
                {
                    addMenuItem(menu,17,R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if ( audioService == null )
                {
                    // isCurrentTrackPlaying() is false whenever audioService is null. The ||
                    // therefore stops before audioService is dereferenced, and Play is always
                    // offered in this branch.
                    if ( !isCurrentTrackPlaying() || !audioService.isPlaying() )
                    {
                        addMenuItem(menu,15,R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if ( !isCurrentTrackPlaying() || !audioService.isPlaying() )
                    {
                        addMenuItem(menu,15,R.string.audio_context_menu_play);
                    }

                    if ( isCurrentTrackPlaying() && audioService.isPlaying() )
                    {
                        addMenuItem(menu,16,R.string.audio_context_menu_pause);
                    }

                    if ( isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()) )
                    {
                        addMenuItem(menu,17,R.string.audio_context_menu_stop);
                    }
                }
            }

            int seekPosition = 0;
            if ( seekBar != null )
            {
                seekPosition = seekBar.getProgress();
            }
            // Rewind appears only once the bar is past 0.
            if ( seekPosition > 0 )
            {
                addMenuItem(menu,18,R.string.audio_context_menu_rewind);
            }

            // audioCacheService is non-null here because of the check at the top of this block.
            if ( audioCacheService.isFileCached(getCurrentFileUrl()) )
            {
                addMenuItem(menu,19,R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Add menu item if it's not a duplicate, so context menu items won't be displayed twice
     * @param menu Menu to add item to
     * @param menuItemId Unique identifier for the item
     * @param stringResourceId String resource's ID to use for menu text
     */
    private static void addMenuItem(final ContextMenu menu, final int menuItemId, final int stringResourceId)
    {
        // Menu.add does not reject a repeated id, so this check keeps each item to a single entry.
        if ( menu.findItem(menuItemId) == null )
        {
            menu.add(0,menuItemId,0, stringResourceId);
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu
     *
     * @param menu Used to display custom actions
     * @return Result of the base implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu,menu);

        // Kept so that updateMenuVisibility and updateGotoItem can toggle these items later.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if ( showShareAction )
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Make sure share item is removed
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater,menu,true);
    }

    /**
     * Loads the content ad once delayed ad loading is triggered
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform final clean-up before an activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Called when the activity is already running and a new intent is delivered to it.
     *
     * @param intent Newly delivered Intent
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if ( intent != null )
        {
            setIntent(intent);

            // The manager's playlist replaces the current one only when it has one.
            Playlist lastPlaylist = Podcast12067_PlaylistManager.getLastPlaylist();
            if ( lastPlaylist != null )
            {
                playlist = lastPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX",-1);
            // -1 means the intent named no episode, so the current one stays shown.
            if ( index != -1 )
            {
                showTrack(index);
            }
        }
    }

    /**
     * Called whenever an item in the options menu is selected.
     *
     * @param item MenuItem that was pressed
     * @return True when the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only preferences and share leave the switch with an intent. Every other case returns
        // first.
        Intent intent;
        switch(item.getItemId())
        {
            case R.id.download:
            {
                if ( audioCacheService != null )
                {
                    audioCacheService.startDownload(getCurrentFileUrl(),false); // Tell service to start download this file
                }
                else
                {
                    // Start the service to download the file, passing a FROM_URI extra
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            case R.id.cancel_download:
            {
                if ( audioCacheService != null )
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }

                return true;
            }
            case R.id.delete:
            {
                if ( audioCacheService != null )
                {
                    audioCacheService.deleteCached(getCurrentFileUrl()); // Tell service to delete file
                }
                else
                {
                    // Start the service to delete the file, passing a FROM_URI extra to the current URL
                    intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }

                return true;
            }
            case R.id.goto_current_track:
            {
                int gotoMessageId;

                if ( playlist != null )
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if ( currentTrack != -1 )
                    {
                        showTrack(currentTrack);
                    }
                    else
                    {
                        gotoMessageId = R.string.no_current_track;

                        Toast.makeText(this,gotoMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    gotoMessageId = R.string.error_no_playlist;

                    Toast.makeText(this,gotoMessageId, Toast.LENGTH_LONG).show();
                }

                return true;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.share:
            {
                String title = getTitle().toString();  // Activity title if there's no playlist

                if ( playlist != null )  // Populate sharing data from current track's information if possible
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ( track != null )
                    {
                        title = track.title;

                        String artist = track.artist;
                        String album = track.album;
                        String pubDate = track.date;

                        boolean artistExists = artist != null && artist.length() > 0;
                        boolean albumExists = album != null && album.length() > 0;
                        boolean pubDateExists = pubDate != null && pubDate.length() > 0;

                        // Produces text such as "Title (Artist, Album, date) url". Only parts that
                        // exist are included.
                        if ( artistExists || albumExists || pubDateExists )
                        {
                            title += " (";
                            if ( artistExists )
                            {
                                title += artist;
                                if ( albumExists )
                                {
                                    title += ", " + album;
                                }
                                if ( pubDateExists )
                                {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if ( parsedDate != null )
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if ( albumExists )
                            {
                                title += album;
                                if ( pubDateExists )
                                {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if ( parsedDate != null )
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            // Covers a date with neither artist nor album. If the date cannot be
                            // parsed, the parentheses stay empty.
                            if ( pubDateExists && !artistExists && !albumExists )
                            {
                                Date parsedDate = DateParser.parse(pubDate);
                                if ( parsedDate != null )
                                {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }

                        title += " ";

                        title += track.uri;
                    }
                    else
                    {
                        // An index with no item shares an empty title.
                        title = "";
                    }
                }

                String text = getString(R.string.listening_to, title);

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                break;
            }
            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    // isPlaylistPlaying() only returns true with a bound audioService, so
                    // audioService is non-null here.
                    audioService.seekTo(0);
                    if ( audioCacheService != null && playlist != null )
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if ( current != null )
                        {
                            audioCacheService.setCacheSize(current.uri,0); // Resets the saved position
                        }
                    }

                    if ( getSeekBar() != null && isCurrentTrackPlaying() )
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case R.id.stop:
            {
                if ( isPlaylistPlaying() )
                {
                    Intent msg = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(msg);
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only from the preferences and share cases.
        startActivity(intent);

        return true;
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Updates the visibility of the options menu items before the menu is shown.
     *
     * @param menu Options menu
     * @return Result of the base implementation
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if ( goToTrackItem != null )
        {
            boolean isOldPlaylist = false;
            int currentTrackIndex = -1;
            if (playlist != null && audioService != null)
            {
                isOldPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
            }
            // Goto is shown only when the service runs this playlist and its current track differs
            // from the shown one.
            goToTrackItem.setVisible(isOldPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
        }

        // Cache items stay hidden when downloads are disabled, the cache service is unbound, or
        // there is no playlist.
        if ( downloadEnabled && audioCacheService != null && playlist != null )
        {
            String fileUrl = getCurrentFileUrl();
            boolean cacheMenusEnabled = false;

            AudioItem track = playlist.getItem(trackIndex);
            if ( track != null && track.isRemote() )
            {
                // Only allow download when the track can be cached and file is not in cache
                if ( !audioCacheService.isFileCached(fileUrl) )
                {
                    cacheMenusEnabled = true;
                }
            }

            if ( downloadItem != null )
                downloadItem.setVisible( cacheMenusEnabled && isDownloadable( fileUrl ) );

            if ( cancelDownloadItem != null )
                cancelDownloadItem.setVisible(cacheMenusEnabled && isQueuedOrDownloading( fileUrl ));

            if ( deleteItem != null )
                deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isFileCached(getCurrentFileUrl()));
        }
        else
        {
            if ( downloadItem != null )
                downloadItem.setVisible(false);

            if ( cancelDownloadItem != null )
                cancelDownloadItem.setVisible(false);

            if ( deleteItem != null )
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the Activity is resumed
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the shown track's index before the activity might be destroyed
     * @param outState Bundle to push values to
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // -1 is stored when no episode is shown.
        outState.putInt("Track", trackIndex);
    }

    // Called when the Activity becomes visible
    @Override
    public void onStart()
    {
        super.onStart();

        if ( playlist == null )
        {
            // Use the last playlist if there's no playlist in the activity yet
            playlist = Podcast12067_PlaylistManager.getLastPlaylist();
        }

        if ( playlist != null )
        {
            int index;

            // An index that is already known wins over the one in the launching intent.
            if ( trackIndex != -1 )
            {
                index = trackIndex;
                showTrack(index);
            }
            else
            {
                Intent intent = getIntent();
                if ( intent != null )
                {
                    index = intent.getIntExtra("TRACK_INDEX",-1); // Get passed track's index and show its details on start
                    if ( index != -1 )
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The requested flag prevents a second bind while the first is pending. onStop resets both
        // flags after unbinding.
        if ( !audioConnected && !audioBindRequested )
        {
            audioBindRequested = true;

            // Bind to AudioService
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START",null,getApplicationContext(),AudioService.class);
            // Player type 2 is the same value checked in AudioServiceReceiver and on connect.
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",2);
            bindService(intent,audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ( !cacheBound && !cacheBindRequested )
        {
            cacheBindRequested = true;

            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",null,getApplicationContext(),AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds.
            startService(intent);

            // Bind to AudioCacheService
            bindService(intent,cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if ( cacheBound && audioCacheService != null )
        {
            // Already running, so just tell it on which files to work on
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12067_cache.dat");
        }

        // Receivers are created only when absent and dropped in onStop, so each is registered at
        // most once per start.
        if ( audioReceiver == null )
        {
            IntentFilter audioReceive = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            audioReceive.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceive.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            audioReceive.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            audioReceive.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            audioReceive.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver(audioReceiver,audioReceive);
            }
        }
        if ( downloaderReceiver == null )
        {
            IntentFilter downloadedReceive = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR");
            downloadedReceive.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
            {
                broadcastManager.registerReceiver(downloaderReceiver,downloadedReceive);
            }
        }
        if ( cacheReceiver == null )
        {
            IntentFilter downloadedReceive = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            downloadedReceive.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            downloadedReceive.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null )
            {
                broadcastManager.registerReceiver(cacheReceiver,downloadedReceive);
            }
        }

        // Finds the seek bar again after onStop cleared it. If the service is not connected yet,
        // onServiceConnected refreshes the bar once more.
        refreshSeekBar();
    }

    // Called when the Activity becomes invisible
    @Override
    public void onStop()
    {
        super.onStop();

        // Must run before the cache service reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from services
        if (audioConnected)
        {
            // Only a completed connection is unbound, and the requested flag is reset together
            // with it.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if ( cacheBound )
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Stop listening to broadcast intents
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( downloaderReceiver != null )
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( cacheReceiver != null )
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so that later calls look the views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Called when the toolbar colors are known.
     *
     * @param themeColor Color of the toolbar
     * @param accentColor Text and button color that can be placed on the toolbar color
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor)
    {
        // Adjust background colors based on toolbar
        if ( themeColor != -1 )
        {
            this.toolbarColor = themeColor;

            LinearLayout mainMusicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if ( mainMusicLayout != null )
            {
                mainMusicLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if ( episodeHeader != null )
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColor(accentColor);
    }

    /**
     * Sets the layout of this activity
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    // Sets accent color of the buttons and texts; -1 takes the color from the toolbar theme
    private void applyAccentColor(final int newAccentColor)
    {
        // -1 asks for the color from the toolbar theme. If that attribute is not found, the
        // previous accent is kept.
        if ( newAccentColor != -1 )
        {
            this.accentColor = newAccentColor;
        }
        else
        {
            int textColorStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if ( textColorStyleId != 0 )
            {
                this.accentColor = ThemeUtils.getThemeColor(this, textColorStyleId);
            }
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if ( playButton != null )
        {
            // SRC_IN paints the accent only where the icon has pixels, so the icon keeps its
            // shape.
            playButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if ( timeCurrentText != null )
        {
            timeCurrentText.setTextColor(accentColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if ( statusText != null )
        {
            statusText.setTextColor(accentColor);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if ( timeTotalText != null )
        {
            timeTotalText.setTextColor(accentColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if ( trackText != null )
        {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if ( dateText != null )
        {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     Resolves status between AudioCacheService and passed fallback value
     @param fileUrl File url of the track
     @param fallbackStatus Status used when AudioCacheService returns NONE
     @return Status from AudioCacheService for the passed fileUrl, or if none, the passed fallbackStatus
     */
    private CacheItem.CacheStatus resolveStatus(final String fileUrl, final CacheItem.CacheStatus fallbackStatus)
    {
        // An unbound cache service counts as NONE, so the fallback is returned.
        CacheItem.CacheStatus newStatus = (audioCacheService != null)?audioCacheService.getStatus(fileUrl):CacheItem.CacheStatus.NONE;
        if ( newStatus == CacheItem.CacheStatus.NONE )  // If there's no cache info for the item, use the fallback
        {
            newStatus = fallbackStatus;
        }
        return newStatus;
    }

    //region UI Elements

    /**
     * Gets the seek bar, looking it up if not known yet
     * @return SeekBar of the episode controls
     */
    private SeekBar getSeekBar()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Handles click on the main Pause button
     */
    final class PauseClickListener implements View.OnClickListener
    {
        /**
         * Called when a view has been clicked
         *
         * @param v View that was clicked
         */
        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Handles click on the main play button
     */
    final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Called when a view has been clicked
         *
         * @param v View that was clicked
         */
        @Override
        public final void onClick(View v)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    //endregion

    //region Service Connections

    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Field initializers run at construction, before onCreate, so both listeners already exist
     * when onCreate attaches them.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        /**
         * Called when a connection to the Service has been established.
         *
         * @param className The concrete component name of the service that has been connected
         * @param iBinder The IBinder of the Service's communication channel
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;

            audioService = (AudioService)(binder.serviceReference.get());
            // A binder whose service reference is gone returns early and leaves audioConnected
            // false.
            if ( audioService == null )
            {
                return;
            }

            // Mark that connection was established
            audioConnected = true;

            refreshSeekBar();
            if ( playlist != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a missing or empty playlist takes this activity's playlist.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // Tell audio service to use the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Else, activity uses current playback service's playlist if it's the same
                else if ( playlist.isSamePlaylist(servicePlaylist) )
                {
                    // Adopting the service's own instance keeps the current index and state read
                    // here in step with the service.
                    playlist = servicePlaylist;
                }
                // Don't switch playlists while the service is preparing, playing or paused
                else if ( servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused )
                {
                    // Tell audio service to use the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-track item depends on the reconciled playlist, so the options menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the current time stops blinking.
                if ( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused )
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ( currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()) )
                    {
                        stopTimeBlink();
                    }
                }
            }
            else
            {
                Playlist service = audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's playlist only
                // if the player type is 2 and the playlist names this class as its owner. The name
                // may match in full or by suffix.
                if ( service != null && service.size() > 0 && audioService.getPlayerType() == 2 )
                {
                    // Take over the service's playlist if it belongs to this activity
                    String name = getClass().getName();
                    if ( name.equals(service.activityClassName) || name.contains(service.activityName) )
                    {
                        playlist = service;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * Called when a connection to the Service has been lost.
         *
         * @param className The concrete component name of the service whose connection was lost
         */
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * Called when a connection to the Service has been established.
         *
         * @param className The concrete component name of the service that has been connected
         * @param service The IBinder of the Service's communication channel
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            // Marked as bound even if the reference is null, so onStop still unbinds the
            // connection.
            cacheBound = true;

            if ( audioCacheService != null )
            {
                audioCacheService.switchFile("audio_cache.dat");

                // Tell service to work on this activity's cache file
                audioCacheService.preloadFile("Podcast12067_cache.dat");

                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ( track != null )
                    {
                        refreshStatus(track.uri);
                        // Show the saved position unless the service is on this track
                        if ( audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) )
                        {
                            restoreCachedProgress(track.uri);
                        }
                    }

                    updateMenuVisibility();
                }
            }
        }

        /**
         * Called when a connection to the Service has been lost.
         *
         * @param className The concrete component name of the service whose connection was lost
         */
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    //endregion

    //region Broadcast Handlers

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if ( timeCurrentText != null )
            {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // timeVisible starts false, so the first tick hides the label and the next one
                // shows it again.
                timeVisible = !timeVisible;
            }
        }
    });  // Timer used for making the current time blink
    private boolean timeVisible;

    /**
     * Determines, whether the activity's playlist is the same as the audio service's
     * @return True, when current playlist is the same as audio service's
     */
    private boolean isPlaylistPlaying()
    {
        boolean isOldPlaylist = false;

        if ( audioService != null && playlist != null )
        {
            isOldPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isOldPlaylist;
    }

    /**
     * Determines, whether the audio service is on the shown track of the same playlist
     * @return True, when the service's current track is the shown track of this playlist
     */
    private boolean isCurrentTrackPlaying()
    {
        // Requires a bound service, the same playlist, and the service's current track equal to
        // the shown index.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Determines, whether the shown track is the playlist's current track
     * @return Track index points to the playlist's current index
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Determines, whether file is currently queued or being downloaded
     * @param fileUrl File to be checked
     * @return File is in Queue or being downloaded
     */
    private boolean isQueuedOrDownloading(final String fileUrl)
    {
        if ( audioCacheService == null ) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /***
     * Determines, whether file is downloading
     * @param fileUrl File to be checked
     * @return File is being downloaded
     */
    private boolean isDownloading(final String fileUrl)
    {
        if ( audioCacheService == null ) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Determine, whether file can be downloaded
     * @param fileUrl File to be checked
     * @return File is downloadable
     */
    private boolean isDownloadable(final String fileUrl)
    {
        // False while the cache service is unbound. Otherwise true for every status except queued,
        // downloading, downloaded and playing.
        if ( audioCacheService == null ) return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return !( status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING );
    }

    /**
     * Updates menus based on the current state of the cache service
     */
    private void updateMenuVisibility()
    {
        boolean menuInvalidated = false;

        if ( audioCacheService != null && playlist != null )
        {
            String fileUrl = getCurrentFileUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean cacheMenusEnabled = false;

            if ( track != null && track.isRemote() )
            {
                // Only allow download when the track can be cached and file is not in cache
                if ( !audioCacheService.isFileCached(fileUrl) )
                {
                    cacheMenusEnabled = true;
                }
            }

            if ( downloadItem != null )
            {
                boolean oldValue = downloadItem.isVisible();
                boolean newValue = cacheMenusEnabled && isDownloadable( fileUrl );
                if ( oldValue != newValue )
                {
                    downloadItem.setVisible( newValue );
                    menuInvalidated = true;
                }
            }
            if ( cancelDownloadItem != null )
            {
                boolean oldValue = cancelDownloadItem.isVisible();
                boolean newValue = cacheMenusEnabled && isDownloading( fileUrl );
                if ( oldValue != newValue )
                {
                    cancelDownloadItem.setVisible( newValue );
                    menuInvalidated = true;
                }
            }
            if ( deleteItem != null )
            {
                boolean oldValue = deleteItem.isVisible();
                boolean newValue = track != null && track.isRemote() && audioCacheService.isFileCached(getCurrentFileUrl());
                if ( oldValue != newValue )
                {
                    deleteItem.setVisible(newValue);
                    menuInvalidated = true;
                }
            }
        }
        else
        {
            if ( downloadItem != null && downloadItem.isVisible() )
            {
                downloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
            {
                cancelDownloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if ( deleteItem != null && deleteItem.isVisible() )
            {
                deleteItem.setVisible(false);
                menuInvalidated = true;
            }
        }

        // Invalidates only when an item actually changed, so repeated progress broadcasts do not
        // rebuild the menu each time.
        if ( menuInvalidated )
        {
            supportInvalidateOptionsMenu(); // Force menu update since menu items have been changed
        }
    }

    private void resetProgress()
    {
        SeekBar seek = getSeekBar();
        if ( seek != null )
        {
            seek.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Receives state, position and track changes from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action) )
            {
                String state = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",0);

                AudioItem track = intent.getParcelableExtra("com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM");
                // A broadcast counts only if it comes from player type 2, the shown track is the
                // playlist's current track, and the broadcast item matches it. Everything else
                // goes to the else branch.
                if ( playerType == 2 &&
                        playlist != null && track != null && playlist.getCurrentIndex() == trackIndex && track.isSameAs(playlist.getCurrentItem()) )  // Make sure the Intent is about the shown track
                {
                    // state must be the exact name of a PlaybackState constant. Enum.valueOf
                    // throws for any other string and for null.
                    AudioService.PlaybackState itemState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(itemState == AudioService.PlaybackState.Playing);
                    String fileUrl;
                    if ( itemState == AudioService.PlaybackState.Playing )
                    {
                        refreshSeekBar();
                        startTimeBlink();

                        fileUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus newStatus = resolveStatus(fileUrl,CacheItem.CacheStatus.PLAYING);
                        showStatus(newStatus);
                    }
                    else if ( itemState == AudioService.PlaybackState.Paused )
                    {
                        stopTimeBlink();

                        showStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if ( itemState == AudioService.PlaybackState.Stopped )
                    {
                        resetProgress();
                        startTimeBlink();

                        fileUrl = getCurrentFileUrl();
                        CacheItem.CacheStatus newStatus = resolveStatus(fileUrl,CacheItem.CacheStatus.STOPPED);
                        showStatus(newStatus);
                    }
                    else if ( itemState == AudioService.PlaybackState.Preparing )
                    {
                        startTimeBlink();

                        if ( playlist != null )
                        {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if ( currentTrack != null && currentTrack.isRemote() )
                            {
                                // Let the user know about the buffering process unless the file is cached
                                if ( audioCacheService == null || !audioCacheService.isFileCached(currentTrack.uri) )
                                {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if ( AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing )
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    // Any state change that is not about the shown track resets this screen to
                    // zero progress with the Play button showing.
                    resetProgress();

                    updatePlayPauseButtons(false);

                    startTimeBlink();
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action) )
            {
                String file = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                if ( isCurrentFile(file) )
                {
                    int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);

                    SeekBar seek = getSeekBar();
                    if ( seek != null )
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Each position report for the shown file is also saved as the file's
                    // position, so showing the track later restores it.
                    if ( audioCacheService != null )
                    {
                        audioCacheService.setCacheSize(file,position);
                    }
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // Nothing to update
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action) )
            {
                int trackPlaying = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",-1);
                // A different index of this playlist shows that episode instead. showTrack ignores
                // indices that have no item.
                if ( trackPlaying != trackIndex && isPlaylistPlaying() )
                {
                    showTrack(trackPlaying);
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action) )
            {
                if ( audioService != null )
                {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // Reflects download status of currently downloaded files in the ProgressBar and Status box on the UI
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                // Progress for other files is ignored. The length check keeps a broadcast without
                // a URL from matching when no track is shown.
                if ( fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUrl()) ) return;

                long progress = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES",0);
                long max = intent.getLongExtra("com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES",0);
                // A total of 0 means the size is unknown, so only the received amount can be
                // shown.
                if ( max > 0 )
                {
                    String description = context.getString(R.string.downloading_x_of_y_bytesize);

                    showStatusMessage(TimeFormatter.formatByteProgress(context, progress, max, description));

                    // Both byte counts go through the same conversion, so progress and max stay on
                    // one scale.
                    int progressValue = TimeFormatter.toProgressUnits(progress);
                    int maxValue = TimeFormatter.toProgressUnits(max);
                    if ( downloadProgress == null )
                    {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if ( downloadProgress != null )
                    {
                        downloadProgress.setMax(maxValue);
                        downloadProgress.setProgress(progressValue);
                        // The bar hides once progress reaches max, for example at 5 of 5.
                        downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                    }
                }
                else
                {
                    // Only the downloaded amount is known if no total size is provided
                    showStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }

                updateMenuVisibility();
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ( fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUrl()) ) return;

                showStatus(CacheItem.CacheStatus.CANCELLED);

                hideDownloadProgress();
                updateMenuVisibility();
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if ( fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUrl()) ) return;

                String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if ( errorMessage != null && errorMessage.length() > 0 )
                {
                    showStatusMessage(context.getString(R.string.error_message,errorMessage));
                }
                else
                {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }

                hideDownloadProgress();
                updateMenuVisibility();
            }
        }
    }
    /**
     * Updates the status box and the cache menu items from cache service broadcasts about the
     * shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action) )
            {
                String cacheFile = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                if ( cacheFile != null )
                {
                    // Make sure the correct file was loaded
                    if ( cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast12067_cache.dat") )
                    {
                        updateMenuVisibility();
                    }
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()) )
                {
                    updateMenuVisibility();
                }
            }
            else if ( ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()) )
                {
                    hideDownloadProgress();
                    updateMenuVisibility();
                    showStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // Store the downloaded status, with the playback position if known
                    if ( fromUri != null && audioCacheService != null && playlist != null )
                    {
                        // -1 stands for "no position known" and stays so unless the audio service
                        // is on this track.
                        int sourcePosition = -1;
                        if ( isCurrentTrackPlaying() )
                        {
                            sourcePosition = audioService.getPosition();
                        }
                        if ( sourcePosition != -1 )
                        {
                            // With a known position, the saved position and the DOWNLOADED status
                            // are stored together.
                            audioCacheService.setItemState(fromUri, sourcePosition, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()) )
                {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if ( handler != null )
                    {
                        // The runnable reads audioService and audioCacheService when it runs 4.5
                        // seconds later, because onStop may have set either to null by then.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( audioService != null )
                                {
                                    if ( audioService.isPlaying() )
                                    {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if ( audioService.isPaused() )
                                    {
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else
                                    {
                                        if ( audioCacheService != null )
                                        {
                                            showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                }
                                else
                                {
                                    if ( audioCacheService != null )
                                    {
                                        showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }

                                updateMenuVisibility();
                            }
                        },4500L); // Keep the deleted message visible for a while
                    }

                    Toast.makeText(Podcast12067_Episode.this,context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()) )
                {
                    // Show cancel message
                    showStatus(CacheItem.CacheStatus.CANCELLED);

                    // Update menu items
                    updateMenuVisibility();
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action) )
            {
                String fromUri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");

                if ( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()) )
                {
                    String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                    if ( errorMessage != null && errorMessage.length() > 0 )
                    {
                        showStatusMessage(context.getString(R.string.error_message,errorMessage));
                    }
                    else
                    {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuVisibility();
                }
            }
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
            {
                String forItem = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILE");

                if ( forItem != null && forItem.length() > 0 && forItem.equals(getCurrentFileUrl()) )
                {
                    String statusString = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATUS");
                    if ( statusString != null )
                    {
                        // statusString must be the exact name of a CacheStatus constant.
                        // Enum.valueOf throws for any other string.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        showStatus(status);

                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    //endregion

    //region Display Properties

    /**
     * Displays the details of the given track
     * @param newTrackIndex Index of the track in the playlist
     */
    private void showTrack(final int newTrackIndex)
    {
        if ( playlist == null ) return;

        AudioItem track = playlist.getItem(newTrackIndex);
        if ( track == null )
        {
            return;
        }

        // Set only after the item lookup succeeds, so an index with no item leaves the previous
        // track and its index in place.
        this.trackIndex = newTrackIndex;

        String dateString = "";
        String shortDescription = track.title;
        String description = track.description;
        if ( track.date != null && track.date.length() > 0 )
        {
            Date parsedDate = DateParser.parse( track.date );

            if ( parsedDate != null )
            {
                // Show how long ago the episode was published
                dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),(new Date()).getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                // Could not parse date, but let the user see the raw date
                dateString = track.date;
            }
        }

        // Display item in the title label
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if ( titleText != null )
        {
            titleText.setText(shortDescription);
        }

        // Display track position
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if ( trackIndex != -1 && playlist != null)
        {
            // Display text like "1 of 16"
            String positionText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if ( trackText != null )
            {
                trackText.setText(positionText);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if ( trackText != null )
            {
                trackText.setVisibility(View.GONE);
            }
        }

        // Display episode's publish date
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if ( dateString != null && dateString.length() > 0 )
        {
            if ( dateText != null )
            {
                dateText.setText(dateString);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if ( dateText != null )
            {
                dateText.setVisibility(View.GONE);
            }
        }

        // Display track details in the summary field
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if ( descriptionText != null )
        {
            if ( description == null )
            {
                descriptionText.setText(getString(R.string.no_description));
            }
            else
            {
                descriptionText.setText(description);
            }
        }

        // Display track's artist if available
        TextView headerText = (TextView)findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String artistString = "";
        if ( artistString.length() > 0 )
        {
            // Show artist heading
            if ( headerText != null )
            {
                headerText.setVisibility(View.VISIBLE);
            }
            if ( lineView != null )
            {
                lineView.setVisibility(View.VISIBLE);
            }
            if ( artistText != null )
            {
                artistText.setText(artistString);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Hide artist heading
            if ( headerText != null )
            {
                headerText.setVisibility(View.GONE);
            }
            if ( lineView != null )
            {
                lineView.setVisibility(View.GONE);
            }
            if ( artistText != null )
            {
                artistText.setVisibility(View.GONE);
            }
        }

        // Show cache status
        refreshStatus(track.uri);
        // The download progress bar stays visible only while this file is downloading.
        if (getCacheStatus(track.uri) != CacheItem.CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        if ( track.duration > 0 )
        {
            // Show track's length
            setTotalTime(TimeFormatter.formatDuration(track.duration));
            SeekBar seek = getSeekBar();
            if ( seek != null )
            {
                // Scales the track's duration by 1000, so a duration of 90 gives a max of 90000.
                // Service positions passed to setProgress must fall in this range.
                seekBar.setMax(track.duration*1000);
            }
        }

        // Restore saved position
        restoreCachedProgress(track.uri);

        updateGotoItem();
        updateMenuVisibility();

        // Runs after the saved position is restored, so the service state on this track overrides
        // it. A Stopped service resets the bar to 0:00, and a Playing one refreshes it from the
        // service.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityUtils.getAppName(this, themeIndex)).append(")");
    }

    /**
     Updates play and pause button visibility based on current playing status
     @param isPlaying Playing is true, stopped is false
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( buttonsView == null )
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if ( buttonsView != null )
        {
            buttonsView.setOnClickListener(isPlaying?pauseClickListener:playClickListener);
        }
        if ( playButton != null )
        {
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
        }
        if ( pauseButton != null )
        {
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Updates views to reflect current service state
     */
    private void syncWithService()
    {
        // Nothing changes while the service is unbound.
        if ( audioService == null ) return;

        // Controls are left idle while the service is not on the shown track.
        if ( !isCurrentTrackPlaying() )
        {
            updatePlayPauseButtons(false);
            stopTimeBlink();
            return;
        }
        // Adjust play and pause button's state
        updatePlayPauseButtons(audioService.isPlaying());

        String fileUrl;
        CacheItem.CacheStatus newStatus;
        AudioService.PlaybackState itemState = audioService.getState();
        if ( itemState == AudioService.PlaybackState.Playing )
        {
            refreshSeekBar();

            startTimeBlink();

            fileUrl = getCurrentFileUrl();
            newStatus = resolveStatus(fileUrl,CacheItem.CacheStatus.PLAYING);
            showStatus(newStatus);
        }
        else if ( itemState == AudioService.PlaybackState.Paused )
        {
            stopTimeBlink();
            newStatus = CacheItem.CacheStatus.PAUSED;
            showStatus(newStatus);
        }
        else if ( itemState == AudioService.PlaybackState.Stopped )
        {
            resetProgress();
            startTimeBlink();

            fileUrl = getCurrentFileUrl();
            newStatus = resolveStatus(fileUrl,CacheItem.CacheStatus.STOPPED);
            showStatus(newStatus);
        }
        else if ( itemState == AudioService.PlaybackState.Preparing )
        {
            startTimeBlink();

            if ( playlist != null )
            {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if ( currentTrack != null && currentTrack.isRemote() )
                {
                    // Let the user know about the buffering process unless the file is cached
                    if ( audioCacheService == null || !audioCacheService.isFileCached(currentTrack.uri) )
                    {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Gets currently shown track's file url
     * @return Current track's file url, or an empty string
     */
    private String getCurrentFileUrl()
    {
        // An empty string stands for "no track". The URL filters in the receivers reject empty
        // URLs, so it never matches a broadcast.
        AudioItem track = ( playlist != null ) ? playlist.getItem(trackIndex) : null;
        return ( track != null ) ? track.uri : "";
    }

    /**
     * Refreshes the seek bar's position, duration and the play state
     */
    private void refreshSeekBar()
    {
        // Looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null && audioService != null )
        {
            // Check if current activity's playlist and track are the same as the player's
            boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.currentIndex == trackIndex;
            // Live values are shown only when the service has prepared the shown track of this
            // playlist. Otherwise the position saved in the cache is shown.
            if ( audioService.isPrepared() && sameTrack )
            {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                String positionString;
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    positionString = TimeFormatter.formatTime(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionString = "0:00";
                }
                setCurrentTime(positionString);

                int duration = audioService.getDuration();
                setTotalTime((duration > 0)?TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    // progressUpdater re-posts itself every 1000 ms for as long as the service
                    // keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L); // Update every second
                }
            }
            else
            {
                // Show the saved position of the track
                AudioItem track = (playlist!=null)?(playlist.getItem(trackIndex)):null;
                if ( audioCacheService != null && track != null )
                {
                    int cacheSize = audioCacheService.getCacheIndex(track.uri);
                    if (cacheSize > 0)
                    {
                        seekBar.setProgress(cacheSize);
                        setCurrentTime(TimeFormatter.formatTime(cacheSize));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean changedFromUser)
                {
                    // Only user drags are acted on. setProgress calls made by this class report
                    // changedFromUser as false, so they never seek the service or rewrite the
                    // saved position.
                    if ( changedFromUser && audioService != null )
                    {
                        boolean isOldList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if ( isOldList && audioService.currentIndex == trackIndex )  // Only seek if the service is on this track
                        {
                            audioService.seekTo(progress);
                        }

                        // Display the progress on the time label, no matter if the track is playing
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if ( audioCacheService != null )
                        {
                            // The dragged position is saved even when the service is on another
                            // track. startPlayback later starts from the bar's position.
                            audioCacheService.setCacheSize(getCurrentFileUrl(),progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Pause shows only while the service is playing the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack); // Show current state
        }
    }

    /**
     * Runnable to update the seek time on the UI every second while playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            SeekBar seek = seekBar;
            // Operator precedence groups this as seek == null || audioService == null || (neither
            // playing nor paused). The updater therefore quits for a stopped service but still
            // runs once more while paused.
            if ( seek == null || audioService == null || !audioService.isPlaying() && !audioService.isPaused() ) return;

            boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.currentIndex == trackIndex;
            if ( sameTrack )  // Only update if the service is on this track
            {
                int position = audioService.getPosition();
                if ( position > 0 )
                {
                    seek.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seek.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Only re-post while playing
            if (audioService.isPlaying())
            {
                // A paused service gets one last position update, and then the chain ends. The
                // Playing branch of STATE_CHANGED calls refreshSeekBar, which starts the chain
                // again.
                seek.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Stops the blink timer of the current time
     */
    private void stopTimeBlink()
    {
        if ( blinkTimer != null )
        {
            blinkTimer.stop();
        }
    }

    /**
     * Starts the blink timer of the current time and makes the current time visible
     */
    private void startTimeBlink()
    {
        // Does nothing until setCurrentTime has looked up timeCurrentText at least once.
        if ( blinkTimer != null && timeCurrentText != null )
        {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the status box with the cache status information
     * @param status Current cache status information
     */
    private void showStatus(final CacheItem.CacheStatus status)
    {
        if ( statusText == null )
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if ( statusText != null )
        {
            // STOPPED and READY leave the status box empty instead of showing a label.
            if ( status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY )
            {
                statusText.setText(status.getLabel(this));
            }
            else
            {
                statusText.setText("");
            }
        }
    }

    /**
     * Shows a message in the status box
     * @param statusMessage Status message to be displayed in the status box
     */
    private void showStatusMessage(String statusMessage)
    {
        if ( statusText == null )
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if ( statusText != null )
        {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Shows the cache status of the given file
     * @param fileUrl URL of the file
     */
    private void refreshStatus(String fileUrl)
    {
        if ( audioCacheService != null )
        {
            showStatus(audioCacheService.getStatus(fileUrl));
        }
    }

    /**
     * Gets the cache status of a file
     * @param fileUrl URL of the file to be checked
     * @return Status from the cache service, or NONE if the service is not bound
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUrl)
    {
        return ( audioCacheService != null ) ? audioCacheService.getStatus(fileUrl) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Determines, whether passed url is the shown track's file url
     * @param fileUrl URL to check
     * @return Passed URL is the current file
     */
    private boolean isCurrentFile(String fileUrl)
    {
        // Empty URLs never match, even when no track is shown and getCurrentFileUrl() returns "".
        return ( fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()) );
    }

    /**
     * Shows the position saved in the cache for the file
     * @param fileUrl File to show the saved position of
     */
    private void restoreCachedProgress(String fileUrl)
    {
        if ( audioCacheService != null )
        {
            int cacheSize = audioCacheService.getCacheIndex(fileUrl);
            // A saved position of 0 leaves the bar as it is.
            if (cacheSize > 0 && getSeekBar() != null )
            {
                seekBar.setProgress(cacheSize);
                setCurrentTime(TimeFormatter.formatTime(cacheSize));
            }
        }

    }

    /**
     * Sets the text for total time, stores view reference when it's called for the first time
     * @param text String shown in the textView
     */
    private void setTotalTime(final String text)
    {
        if ( timeTotalText == null )
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }

        if ( timeTotalText != null )
        {
            timeTotalText.setText(text);
        }
    }

    /**
     * Sets the text for current time elapsed, stores view reference when it's called for the first time
     * @param text String shown in the textView
     */
    private void setCurrentTime(final String text)
    {
        if ( timeCurrentText == null )
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if ( timeCurrentText != null )
        {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Hides the download progress bar
     */
    private void hideDownloadProgress()
    {
        if ( downloadProgress == null )
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if ( downloadProgress != null )
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Service Calls

    /**
     Starts the AudioService and binds to it if not bound yet
     @param intent Intent to pass to the service
     */
    private void startAudioService(final Intent intent)
    {
        // Started as well as bound, so the service keeps running after onStop unbinds.
        startService(intent);
        // audioBindRequested is set so that onStart does not bind a second time while this bind is
        // pending.
        if ( !audioConnected )
        {
            // Service was not bound yet, so bind to it
            audioBindRequested = true;
            bindService(intent,audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Updates go to track menu item
     */
    private void updateGotoItem()
    {
        if ( goToTrackItem != null )
        {
            boolean visible = goToTrackItem.isVisible();
            boolean newVisible = ( audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack() );
            // Invalidates the menu only when the visibility actually changes.
            if ( visible != newVisible )
            {
                goToTrackItem.setVisible( newVisible );
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Starts play and/or download process
     * @param mode PlayerType to play with
     */
    private void startPlayback(final PlayerType mode)
    {
        // Nothing happens without a playlist or when the shown index is not valid in it.
        if ( playlist == null || !playlist.isValidIndex(trackIndex) ) return;

        // Tell audio service to use this activity's playlist
        if ( audioService != null )
        {
            // The service is switched to this playlist before the PLAY intent is sent, so
            // TRACK_INDEX refers to this playlist's order.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if ( track != null )
        {
            if ( track.isLocalFile() || track.isAsset() )
            {
                // Tell service to play this file
                Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",trackIndex);
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",2);
                // The play request, the saved position and the seek bar all use the same start
                // point. Dragging the bar before pressing Play therefore starts mid-track.
                int seekPosition = getSeekPosition();
                intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO",seekPosition); // Start from the current seek bar position
                if ( audioCacheService != null )
                {
                    audioCacheService.setCacheSize(track.uri,seekPosition);
                }
                showStatus(CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
            }
            else if ( track.isLiveStream() )
            {
                // Nothing to do for live streams
            }
            else if ( track.isRemote() )
            {
                if ( audioCacheService != null )
                {
                    if ( audioCacheService.isFileCached(track.uri) )
                    {
                        // Play the cached file
                        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",trackIndex);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO",seekPosition); // Start from the current seek bar position
                        audioCacheService.setCacheSize(track.uri,seekPosition);
                        // PLAYING is shown unless the service is already streaming this same file,
                        // in which case STREAMING is shown.
                        if ( audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming() )
                        {
                            showStatus(CacheItem.CacheStatus.PLAYING);
                        }
                        else
                        {
                            showStatus(CacheItem.CacheStatus.STREAMING);
                        }
                        startAudioService(intent);
                    }
                    else if ( mode == PlayerType.STREAM )
                    {
                        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",trackIndex);
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE",2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO",seekPosition); // Start from the current seek bar position
                        audioCacheService.setCacheSize(track.uri,seekPosition);
                        // STREAMING is shown unless the service is already playing this same file
                        // from cache, in which case PLAYING is shown.
                        if ( audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingLocalFile() )
                        {
                            showStatus(CacheItem.CacheStatus.STREAMING);
                        }
                        else
                        {
                            showStatus(CacheItem.CacheStatus.PLAYING);
                        }
                        startAudioService(intent);
                    }
                    else if ( isDownloadable(track.uri) )
                    {
                        // Download the file first
                        final String fileUrl = track.uri;
                        if ( fileUrl != null && fileUrl.length() > 0 )
                        {
                            if ( StorageUtils.isStorageAvailable() )
                            {
                                // The bar position is saved for the URL before the download
                                // starts.
                                audioCacheService.setCacheSize(track.uri,getSeekPosition());
                                // startDownload reports failure through its return value. false
                                // only produces a toast.
                                if ( !audioCacheService.startDownload(fileUrl,true) )
                                {
                                    Toast.makeText(this,R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this,R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Pauses the playing track if it's the shown track of this playlist
     */
    private void pausePlayback()
    {
        if ( isCurrentTrackPlaying() )
        {
            if ( audioCacheService != null )
            {
                // The cache status becomes PAUSED before the pause request is sent. Nothing
                // happens unless the service is on the shown track of this playlist.
                audioCacheService.setStatus(getCurrentFileUrl(),CacheItem.CacheStatus.PAUSED);
            }

            Intent msg = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(msg);
        }
    }

    /**
     * Gets seek value from seekBar
     * @return seekBar's position or zero if seekbar is not available
     */
    private int getSeekPosition()
    {
        SeekBar seek = getSeekBar();
        // Returns 0 when the bar cannot be found.
        return ( seek != null ) ? seekBar.getProgress() : 0;
    }

    //endregion
}
