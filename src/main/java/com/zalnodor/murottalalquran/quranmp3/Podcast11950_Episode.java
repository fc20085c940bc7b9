/*
 * Shows one podcast episode from a shared playlist and drives its playback, streaming and offline
 * download through two bound services: an audio player service and an audio cache service. onStart
 * loads the playlist, shows the track, binds both services and registers three local broadcast
 * receivers. onStop saves pending cache data, unbinds the connected services, clears their fields
 * and unregisters the receivers, so the service references are null while the activity is stopped
 * and are null-checked at most uses. trackIndex selects the displayed item and getCurrentUri
 * derives its URI; broadcasts are acted on only when their URI, or their track and player type,
 * match it. User actions reach the services either by direct calls on the bound instance or, when
 * unbound, through start-service intents, and the receivers then refresh the status text, seek
 * bar, download bar and menu visibility from what the services report.
 */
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

import com.zalnodor.murottalalquran.quranmp3.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode (isDetailActivity returns true) whose layout comes from
 * audio_episode_main. Play, pause and the buttons container are registered for a context menu
 * whose item ids 11 to 19 are added in onCreateContextMenu and handled in onContextItemSelected;
 * the options menu offers the same actions under resource ids.
 */
public class Podcast11950_Episode
        extends AndromoActivity
{
    /**
     * Receives cache service broadcasts. Apart from LOADED, which is matched by cache file name,
     * each branch first compares a URI extra with getCurrentUri so reports about other episodes
     * are ignored. The extra must also be non-empty, because getCurrentUri returns an empty string
     * when no item is shown and an empty extra would otherwise match it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        )
        {
            // Comparing each constant with action, rather than the other way round, means a null
            // action matches no branch instead of throwing.
            final String action = intent.getAction();

            /* Called when a cache file was loaded */
            if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals( action ) )
            {
                /* Show/hide menu options in case they depend on what was in the cache */
                final String filename = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FILENAME" );

                // Refresh menus only when one of the two cache files this activity loads has
                // finished loading. Both names must match the ones passed to switchFile and
                // preloadFile.
                if ( ( filename != null )
                     && ( filename.equals( "audio_cache.dat" )
                          || filename.equals( "Podcast11950_cache.dat" )
                     )
                )
                {
                    updateMenuItems();
                }
            }
            /* Called if a download has started */
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADING".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                // DOWNLOADING only refreshes the menus, so the Download item can hide and Cancel
                // can appear while the download runs.
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    updateMenuItems();
                }
            }
            /* Called when a file has been downloaded */
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                      "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    // The bar is hidden before the DOWNLOADED label is written, so the finished
                    // download leaves no partly filled bar behind.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus( CacheStatus.DOWNLOADED );

                    // Nothing is stored while the cache service is unbound; the status shown above
                    // still reflects the broadcast.
                    if ( ( cacheService != null ) && ( playlist != null ) )
                    {
                        // -1 is the sentinel for "no audio service on this track", chosen so that a
                        // real position of 0 is still stored with the status.
                        final int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

                        /* Store the new DOWNLOADED status, with the current position if there is one */
                        if ( seekPosition != -1 )
                        {
                            // setItemState records the player's position together with the
                            // DOWNLOADED status, so a track that finished downloading while it
                            // played keeps its place.
                            cacheService.setItemState( fromUri, seekPosition, CacheStatus.DOWNLOADED );
                        }
                        else
                        {
                            // Without a player on this track only the status changes and any saved
                            // position is left as it was.
                            cacheService.setStatus( fromUri, CacheStatus.DOWNLOADED );
                        }
                    }
                }
            }
            /* Called if a file has been deleted */
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    // The deleted message stays in the status line until the delayed runnable
                    // below replaces it.
                    showStatusMessage( context.getString( R.string.status_deleted ) );

                    if ( handler != null )
                    {
                        // After 4500 ms the status line is rebuilt from live state: PLAYING or
                        // PAUSED if the player reports it, otherwise the cache's stored status for
                        // the shown URI. The runnable reads the service fields when it runs, so a
                        // service unbound in the meantime falls through to the other branches or
                        // shows nothing.
                        handler.postDelayed(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if ( audioService != null )
                                        {
                                            // isPlaying and isPaused are asked of the player as a
                                            // whole, not of the shown track.
                                            if ( audioService.isPlaying() )
                                            {
                                                showCacheStatus( CacheStatus.PLAYING );
                                            }
                                            else if ( audioService.isPaused() )
                                            {
                                                showCacheStatus( CacheStatus.PAUSED );
                                            }
                                            else if ( cacheService != null )
                                            {
                                                showCacheStatus( cacheService.getStatus( getCurrentUri() ) );
                                            }
                                        }
                                        else if ( cacheService != null )
                                        {
                                            showCacheStatus( cacheService.getStatus( getCurrentUri() ) );
                                        }

                                        updateMenuItems();
                                    }
                                }
                                , 4500L
                        );
                    }

                    /* Show pop-up message */
                    Toast.makeText(
                            Podcast11950_Episode.this,
                            context.getString( R.string.downloaded_file_deleted ),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            /* Called when the last download was cancelled */
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    // A cancelled cache job shows CANCELLED; the byte progress bar is hidden by
                    // the downloader's own CANCELLED broadcast handled in FileDownloaderReceiver.
                    showCacheStatus( CacheStatus.CANCELLED );
                    updateMenuItems();
                }
            }
            /* Called when a file was queued, or a file status changed */
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                // This broadcast carries the URI in the FILE extra, not FROM_URI.
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FILE" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    final String status = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.STATUS" );

                    if ( status != null )
                    {
                        // valueOf needs the exact name of a CacheStatus constant and throws
                        // IllegalArgumentException for any other string.
                        final CacheStatus cacheStatus = CacheStatus.valueOf( status );
                        showCacheStatus( cacheStatus );
                        updateMenuItems();
                    }
                }
            }
            /* Called if an error occurred */
            else if ( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    final String errorMessage = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE" );

                    // A non-empty message is formatted into error_message; a missing or empty one
                    // falls back to the generic ERROR label.
                    if ( ( errorMessage != null ) && ( errorMessage.length() > 0 ) )
                    {
                        showStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                    }
                    else
                    {
                        showCacheStatus( CacheStatus.ERROR );
                    }

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives byte-level progress, cancellation and errors from the file downloader for the shown
     * episode. Progress updates the status text and the progress bar; cancel and error hide the
     * bar and report the outcome.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        )
        {
            final String action = intent.getAction();

            /* Called while a download is in progress */
            if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() )
                )
                {
                    // Both extras default to 0 when absent, so a broadcast without a total goes to
                    // the branch that shows only the byte count.
                    final long bytesDownloaded = intent.getLongExtra( "com.zalnodor.murottalalquran.quranmp3.extra.PROGRESS_BYTES", 0L );
                    final long totalBytes = intent.getLongExtra( "com.zalnodor.murottalalquran.quranmp3.extra.TOTAL_BYTES", 0L );

                    /* If the total downloadable number of bytes is provided, show progress */
                    if ( totalBytes > 0L )
                    {
                        /* Show progress text */
                        showStatusMessage(
                                TimeFormatter.formatByteProgress(
                                        context,
                                        bytesDownloaded,
                                        totalBytes,
                                        context.getString( R.string.downloading_x_of_y_bytesize )
                                )
                        );

                        /* Convert the byte values into 'int' progress values */
                        final int progress = TimeFormatter.toProgressUnits( bytesDownloaded );
                        // Both counts pass through the same conversion because ProgressBar takes
                        // int values while byte counts are long.
                        final int progressMax = TimeFormatter.toProgressUnits( totalBytes );

                        if ( downloadProgressBar == null )
                        {
                            // Looked up on first use; the field is not cleared in onStop, so later
                            // broadcasts reuse it.
                            downloadProgressBar = (ProgressBar) findViewById( R.id.download_progress );
                        }

                        /* Show progress bar */
                        if ( downloadProgressBar != null )
                        {
                            downloadProgressBar.setMax( progressMax );
                            downloadProgressBar.setProgress( progress );
                            // Once progress reaches the maximum the bar hides itself, so the final
                            // progress broadcast of a download removes it.
                            downloadProgressBar.setVisibility( ( progress < progressMax ) ? View.VISIBLE : View.GONE );
                        }
                    }
                    /* Total number of bytes not specified, so show bytes downloaded */
                    else
                    {
                        /* Show progress text */
                        showStatusMessage(
                                TimeFormatter.formatByteCount(
                                        context,
                                        bytesDownloaded,
                                        context.getString( R.string.downloading_x_bytesize )
                                )
                        );
                    }

                    // Menus are refreshed on every progress broadcast; updateMenuItems only
                    // redraws when an item's visibility actually changes.
                    updateMenuItems();
                }
            }
            /* Called if a download was cancelled */
            else if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    showCacheStatus( CacheStatus.CANCELLED );
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            /* Called if an error occurred */
            else if ( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                final String fromUri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI" );

                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) && fromUri.equals( getCurrentUri() ) )
                {
                    final String errorMessage = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE" );

                    if ( ( errorMessage != null ) && ( errorMessage.length() > 0 ) )
                    {
                        showStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                    }
                    else
                    {
                        showCacheStatus( CacheStatus.ERROR );
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows the player service. STATE_CHANGED is handled like syncWithService but first requires
     * player type 2, the playlist's current index to be the shown track, and the broadcast item to
     * match the playlist's current item; any state change that fails these tests puts this screen
     * in its idle state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        )
        {
            final String action = intent.getAction();

            /* Called when the playback state changes */
            if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals( action ) )
            {
                final String playbackState = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.STATE" );
                // Defaults to 0 when the extra is absent, which fails the type 2 test below.
                final int playerType = intent.getIntExtra( "com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0 );
                final AudioItem updatedItem = intent.getParcelableExtra( "com.zalnodor.murottalalquran.quranmp3.extra.CURRENT_ITEM" );

                /* Only pay attention to Podcast Episode file events */
                if ( ( playerType == 2 ) &&
                     ( playlist != null ) &&
                     ( updatedItem != null ) &&
                     ( playlist.getCurrentIndex() == trackIndex ) &&
                     ( updatedItem.isSameAs( playlist.getCurrentItem() ) )
                )
                {
                    // state must be the exact name of a PlaybackState constant, since
                    // Enum.valueOf throws on any other string, including null.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( playbackState );

                    // Only Playing shows the pause button; every other state shows play.
                    updateControlButtons( state == AudioService.PlaybackState.Playing );

                    if ( state == AudioService.PlaybackState.Playing )
                    {
                        updateSeekBar();
                        showCurrentTime();

                        // resolveCacheState prefers the cache's own status, so a downloaded file
                        // shows DOWNLOADED while it plays; PLAYING appears only when the cache
                        // reports NONE.
                        showCacheStatus( resolveCacheState( getCurrentUri(), CacheStatus.PLAYING ) );
                    }
                    else if ( state == AudioService.PlaybackState.Paused )
                    {
                        /* Blink the current time while paused */
                        blinkCurrentTime();

                        // PAUSED is shown whatever the cache status is.
                        showCacheStatus( CacheStatus.PAUSED );
                    }
                    else if ( state == AudioService.PlaybackState.Stopped )
                    {
                        // Stopped rewinds the displayed position to 0:00 and makes the time
                        // visible again after any pause blink.
                        resetProgress();
                        showCurrentTime();

                        showCacheStatus( resolveCacheState( getCurrentUri(), CacheStatus.STOPPED ) );
                    }
                    /* Enter preparing state */
                    else if ( state == AudioService.PlaybackState.Preparing )
                    {
                        // showCurrentTime stops a running blink so the time is steady while
                        // preparing.
                        showCurrentTime();

                        if ( playlist != null )
                        {
                            final AudioItem item = playlist.getItem( trackIndex );

                            if ( ( item != null ) && item.isRemote() )
                            {
                                // No buffering message for remote items already in the cache, or
                                // for local items.
                                if ( cacheService == null || !cacheService.isFileCached( item.uri ) )
                                {
                                    showStatusMessage( getString( R.string.buffering ) );
                                }
                            }
                        }
                    }

                    if ( state == AudioService.PlaybackState.Playing )
                    {
                        /* Update options menu because 'Go to current track' menu
                         * item depends on what is actually playing.
                         */
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    // Another player type, playlist position or item is active, so this screen
                    // shows play, a zero position and a steady time.
                    resetProgress();
                    updateControlButtons( false );
                    showCurrentTime();
                }
            }
            /* Called if playback position changed */
            else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The URI comes from the FILE extra; isCurrentFile rejects null, empty and other
                // episodes' URIs.
                final String uri = intent.getStringExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FILE" );

                if ( isCurrentFile( uri ) )
                {
                    /* Set the progress bar, current time text and the position in the local file cache */
                    final int seekPosition = intent.getIntExtra( "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0 );

                    // getSeekBar finds the view again after onStop has cleared the field.
                    if ( getSeekBar() != null )
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTime( TimeFormatter.formatTime( seekPosition ) );
                    }

                    if ( cacheService != null )
                    {
                        // Per the comment above, setCacheSize records the playback position for
                        // this URI; restoreProgress and updateSeekBar read a saved position
                        // through getCacheIndex when the episode is shown while not playing.
                        cacheService.setCacheSize( uri, seekPosition );
                    }
                }
            }
            /* Called if the current track changed */
            else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals( action ) )
            {
                // -1 when the extra is absent; showTrack ignores an index that has no item,
                // leaving trackIndex unchanged.
                final int track = intent.getIntExtra( "com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", -1 );

                // The screen follows the player to its new track only while the service holds this
                // activity's playlist.
                if ( track != trackIndex && isPlaylistActive() )
                {
                    showTrack( track );
                }
            }
            /* Called if an audio error occurred */
            else if ( "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals( action ) )
            {
                // Errors are shown only while bound, and without checking which track reported
                // them.
                if ( audioService != null )
                {
                    showCacheStatus( CacheStatus.ERROR );
                }
            }
        }
    }

    /**
     * Click handler used by the pause button and, while playing, by the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(
                View view
        )
        {
            pausePlayback();
        }
    }

    /**
     * Click handler used by the play button and, while not playing, by the buttons container; it
     * plays in the mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(
                View view
        )
        {
            startPlayback( playerType );

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Gates the Download and Download and play entries in the context menu and all download items
     * in onPrepareOptionsMenu; it is static, so it is shared by every instance of this activity.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread and
     * may touch views.
     */
    private final Handler handler = new Handler();

    private AudioCacheService cacheService;
    /**
     * Connection to the cache service. On connect it selects the shared cache file, preloads this
     * podcast's cache file, then refreshes the status, saved position and menu items for the shown
     * item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The service comes from the binder's reference; if that yields null, cacheBound is
            // still set and the rest of the setup is skipped.
            cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();
            // cacheBound tells onStop to unbind and tells onStart to reselect the cache files
            // instead of binding again.
            cacheBound = true;

            if ( cacheService != null )
            {
                // onStart repeats these two calls when the service is already bound on a later
                // start.
                cacheService.switchFile( "audio_cache.dat" );
                cacheService.preloadFile( "Podcast11950_cache.dat" );

                if ( playlist != null )
                {
                    final AudioItem item = playlist.getItem( trackIndex );

                    if ( item != null )
                    {
                        /* Obtain cache status of the currently loaded item from the new service */
                        updateStatusFor( item.uri );

                        /* Restore the progress unless the service is playing this very track */
                        if ( audioService == null || ( !playlist.isSamePlaylist( audioService.getPlaylist() ) || audioService.currentIndex != trackIndex ) )
                        {
                            // restoreProgress changes the bar only when the cache holds a position
                            // above zero.
                            restoreProgress( item.uri );
                        }
                    }

                    /* Update option menu items because they depend on whether there is a current item */
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Clearing the field makes every cache call fall back to its unbound path, such as the
            // DOWNLOAD and DELETE intents in the menu handlers.
            cacheBound = false;
            cacheService = null;
        }
    };
    private boolean cacheBound;
    /**
     * Set when bindService is called and cleared only in onStop, so an onStart that runs again
     * before the connection arrives does not bind a second time.
     */
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Next visibility the blink runnable applies to the current time; it flips on every tick.
     */
    private boolean timeBlinkVisible;
    /**
     * Last toolbar swatch color, used as the background of the music controls and the episode
     * header.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * ARGB color for the control icons and text views: white with alpha 0xdf. applyToolbarColor
     * replaces it with an explicit or themed color.
     */
    private int textColor = 0xdfffffff;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * The four menu items below are captured in onCreateOptionsMenu and stay null until the
     * options menu exists, so visibility updates made before then are skipped.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Playlist being shown. It may be replaced by the service's own instance when the two are the
     * same playlist, so this screen and the player share one current index.
     */
    private Playlist playlist;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioConnected;
    /**
     * Same role as cacheBindPending, for the audio service: it blocks a second bind in onStart
     * until onStop resets it.
     */
    private boolean audioBindPending;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * -1 until onCreate resolves it from the podcast activity's class name.
     */
    int podcastId = -1;
    /**
     * Index of the shown item in playlist; -1 until showTrack accepts an index. It is saved under
     * the key "Track" and restored in onCreate.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Default play mode; overwritten from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Toggles the visibility of the current time on every tick */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if ( currentTimeText != null )
                    {
                        // Applies the flag and then flips it, so successive ticks alternate
                        // between visible and invisible; it does nothing until setCurrentTime has
                        // found the time view.
                        currentTimeText.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the player once a second while it plays and writes the position to the seek bar and
     * time text. It stops rescheduling itself as soon as the service is not playing, so a paused
     * player receives one last update and then none.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( ( seekBar != null ) && ( audioService != null ) )
            {
                /* If the audio service is playing or paused audio... */
                if ( audioService.isPlaying() || audioService.isPaused() )
                {
                    final boolean isCurrentPlaylist = ( ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) );
                    // The service must hold this same playlist and stand on the shown index;
                    // otherwise another track's position would be drawn on this screen.
                    final boolean isCurrentTrack = ( isCurrentPlaylist && ( audioService.currentIndex == trackIndex ) );

                    /* If the playing file is the file this Activity represents... */
                    if ( isCurrentTrack )
                    {
                        final int seekPosition = audioService.getPosition();

                        // A position of zero or less shows 0:00 instead of a formatted value.
                        if ( seekPosition > 0 )
                        {
                            seekBar.setProgress( seekPosition );
                            setCurrentTime( TimeFormatter.formatTime( seekPosition ) );
                        }
                        else
                        {
                            seekBar.setProgress( 0 );
                            setCurrentTime( "0:00" );
                        }
                    }
                }

                /* If we're still playing audio, wait a second and update the progress */
                if ( audioService.isPlaying() )
                {
                    // Posting on the seek bar runs the next poll on the UI thread.
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    /**
     * Connection to the player service. On connect it reconciles playlists: it adopts the
     * service's instance when both are the same playlist, hands this playlist to the service when
     * the service has none or an idle one, and otherwise leaves a playlist that is preparing,
     * playing or paused alone. With no playlist of its own it may take over the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();

            // With no service, audioConnected stays false, so startAndBind binds again on the next
            // play.
            if (audioService == null)
            {
                return;
            }

            audioConnected = true;

            // Draws the live position and duration at once if the service is already on this
            // track.
            updateSeekBar();

            if ( playlist != null )
            {
                final Playlist existingPlaylist = audioService.getPlaylist();

                if ( existingPlaylist != null && existingPlaylist.size() != 0 )
                {
                    if ( playlist.isSamePlaylist( existingPlaylist ) )
                    {
                        // Adopting the service's instance keeps getCurrentIndex() in this
                        // activity in step with what the service is actually playing.
                        playlist = existingPlaylist;
                    }
                    /* Don't replace another playlist that is still in use */
                    else if ( existingPlaylist.state != AudioService.PlaybackState.Preparing &&
                              existingPlaylist.state != AudioService.PlaybackState.Playing &&
                              existingPlaylist.state != AudioService.PlaybackState.Paused )
                    {
                        audioService.setPlaylist( playlist );
                        // 2 is the player type this activity sends in its intents and expects in
                        // STATE_CHANGED broadcasts.
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }

                // The goto and download items depend on which playlist the service now holds, so
                // the menu is redrawn.
                supportInvalidateOptionsMenu();

                // Restarts the blink when the service is paused on the shown track, since the
                // blink state does not survive the activity being stopped.
                if ( audioService != null
                     && playlist.getCurrentIndex() == trackIndex
                     && audioService.state == AudioService.PlaybackState.Paused )
                {
                    final AudioItem currentItem = playlist.getCurrentItem();

                    if ( currentItem != null && currentItem.isSameAs( audioService.getCurrentItem() ) )
                    {
                        blinkCurrentTime();
                    }
                }

                // Returning here keeps the takeover path below for the case with no playlist.
                return;
            }

            /* No playlist yet: take over the service's playlist if it was created by this Activity */
            final Playlist existingPlaylist = audioService.getPlaylist();

            // Without its own playlist, this activity takes the service's only when it is
            // non-empty, has player type 2, and was created by an activity matching this class.
            if ( existingPlaylist != null && existingPlaylist.size() > 0 && audioService.getPlayerType() == 2 )
            {
                final String theClass = getClass().getName();
                // contains() matches when the section name is a substring of this class
                // name. If activityName were null, contains() would throw, so activityClassName is
                // tested first.
                if ( theClass.equals( existingPlaylist.activityClassName ) || theClass.contains( existingPlaylist.activityName ) )
                {
                    playlist = existingPlaylist;
                    // Shows the track the service is positioned on.
                    showTrack( playlist.getCurrentIndex() );
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the service makes the control helpers fall back to their idle and
            // saved-position paths.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Finds the seek bar on first use; onStop clears the field, so the first call after a restart
     * looks it up again.
     */
    private SeekBar getSeekBar()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }

        return seekBar;
    }

    /**
     * Returns the cache's status for uri unless it is NONE, or unless the cache is unbound, in
     * which case cacheState is returned. For example, a downloaded file starting playback yields
     * DOWNLOADED, while a file unknown to the cache yields the PLAYING passed in.
     */
    private CacheStatus resolveCacheState(final String uri, final CacheStatus cacheState) {
        final CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;

        // If the cache status is valid, use the new cache status, else use the provided default
        return cacheStatus != CacheStatus.NONE ? cacheStatus : cacheState;
    }

    /**
     * -1 means no explicit color: the text color then comes from the toolbar_theme attribute when
     * that resolves to a non-zero value, and otherwise keeps its current value, initially the
     * field default. SRC_IN tints the play and pause icons so only their shapes take the color,
     * and the time, status, track and date texts get the same color.
     */
    private void applyToolbarColor(final int accentColor)
    {
        // If no color was given, derive the text color from the toolbar theme
        if (accentColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            }
        }
        else
        {
            textColor = accentColor;
        }

        final ImageView playButtonImage = (ImageView) findViewById(R.id.play);

        if (playButtonImage != null)
        {
            playButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);

        if (pauseButtonImage != null)
        {
            pauseButtonImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(textColor);
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(textColor);
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(textColor);
        final TextView trackProgress = (TextView) findViewById(R.id.track_text);
        if (trackProgress != null)
            trackProgress.setTextColor(textColor);
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(textColor);
    }

    /**
     * Always starts the service so the PLAY intent is delivered to its onStartCommand. Binding
     * happens only when not connected; in that case audioConnection refreshes the seek bar on
     * connect, and when already connected it is refreshed here.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);

        if (!audioConnected)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateSeekBar();
    }

    /**
     * Adds an entry only when its id is not already in the menu, so an id requested by more than
     * one branch appears once.
     */
    private static void addMenuItem(
            ContextMenu menu,
            int id,
            int resourceId
    )
    {
        if ( menu.findItem( id ) == null )
        {
            menu.add( Menu.NONE, id, Menu.NONE, resourceId );
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its label from getLabel.
     */
    private void showCacheStatus( CacheStatus cacheStatus )
    {
        if ( statusText == null )
        {
            statusText = (TextView) findViewById( R.id.status_text );
        }

        if ( statusText != null )
        {
            if ( ( cacheStatus != CacheStatus.STOPPED ) && ( cacheStatus != CacheStatus.READY ) )
            {
                statusText.setText( cacheStatus.getLabel( this ) );
            }
            else
            {
                statusText.setText( "" );
            }
        }
    }

    /**
     * Starts or prepares playback of the shown item. A remote item already in the cache plays from
     * the cache, a remote item in STREAM mode is streamed, any other remote item is downloaded
     * instead, and local files and assets play directly. Every PLAY request carries trackIndex,
     * player type 2 and the seek bar's position as SEEK_TO.
     */
    private void startPlayback( PlayerType playerType ) {
        // trackIndex must be a valid index, otherwise nothing is started. The playlist's
        // current track moves to this one before the playlist is handed to the service.
        if ( ( playlist != null ) && playlist.isValidIndex( trackIndex ) )
        {
            // The current index is moved first so the service receives a playlist already pointing
            // at this track, and so isCurrentTrack and the goto item see the change.
            playlist.setCurrentIndex( trackIndex );
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                audioService.setActive( true );
            }

            final AudioItem item = playlist.getItem( trackIndex );

            if ( item != null )
            {
                // Remote items go through the cache checks below; local files and assets go to the
                // else branch and play directly.
                if ( !item.isLocalFile() && !item.isAsset() )
                {
                    // Live streams fail this test and, like items that are neither local files,
                    // assets nor remote, start nothing in this method.
                    if ( !item.isLiveStream() && item.isRemote() )
                    {
                        if ( cacheService != null )
                        {
                            /* Play local file if the file exists in the file cache on external storage */
                            if ( cacheService.isFileCached( item.uri ) )
                            {
                                final Intent intent = new Intent(
                                        "com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class
                                );

                                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex );
                                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2 );
                                // The start position is the seek bar's progress, so a position
                                // restored from the cache or dragged while stopped is where
                                // playback begins.
                                final int startPosition = getSeekPosition();
                                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", startPosition );

                                // The cache receives the same start position before playback
                                // starts.
                                cacheService.setCacheSize( item.uri, startPosition );

                                final CacheStatus cacheStatus;

                                // STREAMING is kept when the service is already streaming this
                                // same file; otherwise the cached copy is reported as PLAYING.
                                if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isStreaming() )
                                {
                                    cacheStatus = CacheStatus.STREAMING;
                                }
                                else
                                {
                                    cacheStatus = CacheStatus.PLAYING;
                                }

                                showCacheStatus( cacheStatus );

                                startAndBind( intent );
                                return;
                            }

                            /* Stream if the user chose to stream */
                            if ( playerType == PlayerType.STREAM )
                            {
                                final Intent intent = new Intent(
                                        "com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class
                                );

                                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex );
                                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2 );
                                final int startPosition = getSeekPosition();
                                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", startPosition );

                                cacheService.setCacheSize( item.uri, startPosition );

                                final CacheStatus cacheStatus;

                                // PLAYING is kept when the service is already playing this file
                                // from a local copy; otherwise STREAMING is shown.
                                if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isPlayingLocalFile() )
                                {
                                    cacheStatus = CacheStatus.PLAYING;
                                }
                                else
                                {
                                    cacheStatus = CacheStatus.STREAMING;
                                }

                                showCacheStatus( cacheStatus );

                                startAndBind( intent );
                                return;
                            }

                            // Neither cached nor in stream mode, so a download replaces playback.
                            // If the cache already reports QUEUED, DOWNLOADING, DOWNLOADED or
                            // PLAYING for this URI, nothing happens.
                            if ( isDownloadable( item.uri ) ) {
                                final String fromUri = item.uri;

                                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                                {
                                    /* Ensure the external storage is available */
                                    if ( StorageUtils.isStorageAvailable() )
                                    {
                                        // The current position is stored before the download
                                        // starts.
                                        cacheService.setCacheSize( item.uri, getSeekPosition() );

                                        // This call passes true as the second argument, while the
                                        // plain Download menu entries pass false; a false return
                                        // is reported with a toast.
                                        if ( !cacheService.startDownload( fromUri, true ) ) {
                                            Toast.makeText(
                                                    this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                        return;
                                    }

                                    /* Show pop-up message */
                                    Toast.makeText(
                                            this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            /* Show pop-up message */
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                else
                {
                    // Local files and assets need no cache, so the cache calls below are optional.
                    final Intent intent = new Intent(
                            "com.zalnodor.murottalalquran.quranmp3.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class
                    );

                    intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2 );
                    final int startPosition = getSeekPosition();
                    intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", startPosition );

                    if ( cacheService != null )
                    {
                        cacheService.setCacheSize( item.uri, startPosition );
                    }

                    showCacheStatus( CacheStatus.PLAYING );

                    startAndBind( intent );
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points a click on the buttons container
     * at the opposite action: pause while playing, play otherwise. The views are found on first
     * use.
     */
    private void updateControlButtons(final boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound. Otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR, STREAMING and PAUSED all
     * allow a new download.
     */
    private boolean isDownloadable(final String uri)
    {
        boolean isDownloadable = cacheService != null;

        if ( isDownloadable )
        {
            final CacheStatus cacheStatus = cacheService.getStatus( uri );
            isDownloadable = ( cacheStatus != CacheStatus.QUEUED &&
                               cacheStatus != CacheStatus.DOWNLOADING &&
                               cacheStatus != CacheStatus.DOWNLOADED &&
                               cacheStatus != CacheStatus.PLAYING
            );
        }

        return isDownloadable;
    }

    /**
     * Makes newTrackIndex the shown episode: it fills the title, position label, date, description
     * and artist views, refreshes cache status, download bar, duration and saved position, updates
     * the menus, then matches the controls to the player. When the playlist is null or has no item
     * at that index, nothing changes, trackIndex included.
     */
    protected void showTrack(final int newTrackIndex)
    {
        if (playlist != null)
        {
            final AudioItem item = playlist.getItem(newTrackIndex);

            if (item != null)
            {
                trackIndex = newTrackIndex;

                final String title = item.title;
                final String summary = item.description;
                // Ends up as a relative phrase when the date parses, the raw date string when it
                // does not, and empty when the item has no date.
                String publicationDate = "";

                if ( item.date != null && item.date.length() > 0 )
                {
                    final Date parsedDate = DateParser.parse( item.date );
                    final Date now = new Date();
                    if ( parsedDate != null )
                    {
                        // Minute resolution with the abbreviation flags gives short phrases such
                        // as "5 min. ago" relative to now.
                        final CharSequence posted = DateUtils.getRelativeTimeSpanString( parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH );
                        publicationDate = posted.toString();
                    }
                    else
                    {
                        publicationDate = item.date;
                    }
                }

                final TextView titleText = (TextView) findViewById( R.id.title_text);

                if ( titleText != null )
                {
                    titleText.setText( title );
                }

                final TextView trackText = (TextView) findViewById( R.id.track_text );

                // The label is one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
                if ( trackIndex != -1 && playlist != null )
                {
                    final String trackText_text = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );

                    if ( trackText != null )
                    {
                        trackText.setText(trackText_text);
                        trackText.setVisibility( View.VISIBLE );
                    }
                }
                else if ( trackText != null )
                {
                    trackText.setVisibility( View.GONE );
                }

                final TextView dateText = (TextView) findViewById( R.id.date_text );

                if ( publicationDate != null && publicationDate.length() > 0 )
                {
                    if ( dateText != null )
                    {
                        dateText.setText( publicationDate );
                        dateText.setVisibility( View.VISIBLE );
                    }
                }
                else if ( dateText != null )
                {
                    dateText.setVisibility( View.GONE );
                }

                final TextView descriptionText = (TextView) findViewById( R.id.description_text );

                if ( descriptionText != null )
                {
                    // Only a null summary falls back to no_description; an empty one is shown as
                    // it is.
                    final String description = summary == null ? getString( R.string.no_description ) : summary;
                    descriptionText.setText( description );
                }

                final TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
                final View artistLine = findViewById( R.id.artist_line );
                final TextView artistText = (TextView) findViewById( R.id.artist_text );
                // The name is a constant empty string, so the else branch runs and the heading,
                // line and artist text are hidden.
                final String artistName = "";

                if ( artistName.length() > 0 )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }

                    if ( artistText != null )
                    {
                        artistText.setText( artistName );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }

                    if ( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }

                // Update status...
                updateStatusFor( item.uri );

                /* Hide download progress */
                if ( getCacheState( item.uri ) != CacheStatus.DOWNLOADING )
                {
                    hideDownloadProgress();
                }

                // With a duration of zero or less, the total time and the bar's maximum keep the
                // values set before.
                if ( item.duration > 0 )
                {
                    setTotalTime( TimeFormatter.formatDuration( item.duration ) );

                    if ( getSeekBar() != null )
                    {
                        // Multiplying by 1000 matches the millisecond range noted in
                        // updateSeekBar: a duration of 240 gives a maximum of 240000.
                        seekBar.setMax( item.duration * 1000 );
                    }
                }

                // restoreProgress() runs after the duration is applied, so the new maximum is in
                // place. It changes the bar only for a saved position above zero.
                restoreProgress( item.uri );

                // Both menu refreshes depend on trackIndex, which was just changed.
                updateGotoMenuItem();
                updateMenuItems();

                // Run last so the controls reflect whether the player is on the newly shown track.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder( "Podcast (" ).append( ActivityUtils.getAppName( this, podcastId ) ).append( ")" );
            }
        }
    }

    /**
     * True when bound and the service holds this same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return ( ( audioService != null ) &&
                 ( playlist != null ) &&
                 playlist.isSamePlaylist( audioService.getPlaylist() )
        );
    }

    /**
     * False without a cache service; true only for DOWNLOADING, not for QUEUED. updateMenuItems
     * uses this for the Cancel item, while the context menu and onPrepareOptionsMenu use
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(final String uri)
    {
        boolean isDownloading = cacheService != null;

        if ( isDownloading )
        {
            final CacheStatus cacheStatus = cacheService.getStatus( uri );

            isDownloading = ( cacheStatus == CacheStatus.DOWNLOADING );
        }

        return isDownloading;
    }

    /**
     * Uses the playlist's own current index rather than the service's, so it also answers while
     * unbound.
     */
    private boolean isCurrentTrack()
    {
        return ( ( playlist != null ) && ( playlist.getCurrentIndex() == trackIndex ) );
    }

    /**
     * False without a cache service; true while the cache reports QUEUED or DOWNLOADING for uri.
     */
    private boolean isQueuedOrDownloading(final String uri)
    {
        boolean isDownloadedOrQueued = cacheService != null;

        if ( isDownloadedOrQueued ) {
            final CacheStatus cacheStatus = cacheService.getStatus( uri );

            isDownloadedOrQueued =
                    ( cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING );
        }

        return isDownloadedOrQueued;
    }

    /**
     * Stricter than isPlaylistActive: the service must also stand on the shown index. It does not
     * check that audio is actually playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return ( ( audioService != null ) &&
                 ( playlist != null ) &&
                 ( playlist.isSamePlaylist( audioService.getPlaylist() ) ) &&
                 ( audioService.currentIndex == trackIndex ) );
    }

    /**
     * Null and empty URIs never match, even though getCurrentUri returns an empty string when no
     * item is shown.
     */
    private boolean isCurrentFile( String uri ) {
        return ( ( uri != null ) && ( uri.length() > 0 ) && uri.equals( getCurrentUri() ) );
    }

    /**
     * NONE while the cache service is unbound; otherwise the cache's status for uri.
     */
    private CacheStatus getCacheState(final String uri)
    {
        final CacheStatus cacheState;

        if (cacheService != null)
        {
            cacheState = cacheService.getStatus(uri);
        }
        else
        {
            cacheState = CacheStatus.NONE;
        }

        return cacheState;
    }

    /**
     * Pauses through a PAUSE intent, after marking the shown URI PAUSED in the cache when the
     * cache is bound. Nothing happens unless the service holds this playlist and stands on the
     * shown track.
     */
    private void pausePlayback()
    {
        if ( ( audioService != null ) && ( playlist != null ) )
        {
            /* Only pause if the player currently plays our track */
            final boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
            final boolean isCurrentTrack = ( isCurrentPlaylist && ( audioService.currentIndex == trackIndex ) );

            if ( isCurrentTrack )
            {
                if ( cacheService != null ) {
                    cacheService.setStatus( getCurrentUri(), CacheStatus.PAUSED );
                }

                final Intent pauseIntent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class
                );

                startService( pauseIntent );
            }
        }
    }

    /**
     * The bar's progress doubles as the start position for the next PLAY request; 0 when the bar
     * is missing.
     */
    private int getSeekPosition()
    {
        return ( getSeekBar() != null ) ? seekBar.getProgress() : 0;
    }

    /**
     * Shares statusText with showCacheStatus, so whichever is called last decides the text.
     */
    private void showStatusMessage( String message ) {
        if ( statusText == null )
        {
            statusText = (TextView) findViewById( R.id.status_text );
        }

        if ( statusText != null )
        {
            statusText.setText( message );
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex; callers compare URIs against it and rely on that empty value never matching.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            final AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null)
            {
                return currentItem.uri;
            }
        }

        return "";
    }

    /**
     * Does nothing while the cache is unbound, leaving the previous status text.
     */
    private void updateStatusFor(String uriString)
    {
        if ( cacheService != null )
        {
            showCacheStatus( cacheService.getStatus( uriString ) );
        }
    }

    /**
     * Finds the download bar on first use and hides it.
     */
    private void hideDownloadProgress()
    {
        if ( downloadProgressBar == null )
        {
            downloadProgressBar = (ProgressBar) findViewById( R.id.download_progress );
        }

        if ( downloadProgressBar != null )
        {
            downloadProgressBar.setVisibility( View.GONE );
        }
    }

    /**
     * Shows the cache's saved position for fileUri; zero or less leaves the bar and the time text
     * untouched.
     */
    private void restoreProgress( String fileUri )
    {
        if ( cacheService != null )
        {
            final int position = cacheService.getCacheIndex( fileUri );

            /* Only set time if the position is valid */
            if ( position > 0 && getSeekBar() != null )
            {
                seekBar.setProgress( position );
                setCurrentTime( TimeFormatter.formatTime( position ) );
            }
        }
    }

    /**
     * Visible when the service plays this playlist but the playlist's current index is another
     * track, so the user can jump to what is playing. The menu is redrawn only when visibility
     * actually changes; onPrepareOptionsMenu then sets it again by its own rule.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            final boolean previousVisibility = gotoCurrentTrackItem.isVisible();
            final boolean newVisibility;

            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) {
                newVisibility = true;
            } else {
                newVisibility = false;
            }

            if (previousVisibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);

                // Because the menu item visibility changed, redraw menu
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Finds the total time view on first use.
     */
    private void setTotalTime(final String totalTimeFormatted)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTimeFormatted);
        }
    }

    /**
     * Recomputes the Download, Cancel and Delete items and redraws the menu only when at least one
     * of them changed, so frequent callers such as progress broadcasts do not redraw each time.
     * Here Cancel appears only for DOWNLOADING, while onPrepareOptionsMenu also shows it for
     * QUEUED.
     */
    private void updateMenuItems()
    {
        boolean refreshMenu = false;

        if (cacheService != null && playlist != null)
        {
            final String uri = getCurrentUri();

            /* Only show download items for buffered tracks that are not cached on the external storage */
            final AudioItem item = playlist.getItem( trackIndex );
            // Download items apply only to remote items without a cached copy; a cached copy hides
            // both Download and Cancel.
            final boolean showDownloadItems = ( ( item != null ) && item.isRemote() && !cacheService.isFileCached( uri ) );

            if ( downloadItem != null )
            {
                final boolean isVisible = downloadItem.isVisible();
                final boolean isDownloadable = showDownloadItems && isDownloadable( uri );

                if ( isVisible != isDownloadable )
                {
                    downloadItem.setVisible( isDownloadable );

                    refreshMenu = true;
                }
            }

            if ( cancelDownloadItem != null )
            {
                final boolean isVisible = cancelDownloadItem.isVisible();
                final boolean isDownloading = showDownloadItems && isDownloading( uri );

                if ( isVisible != isDownloading )
                {
                    cancelDownloadItem.setVisible( isDownloading );

                    refreshMenu = true;
                }
            }

            if ( deleteItem != null )
            {
                final boolean isVisible = deleteItem.isVisible();

                // True when the track needs buffering and a copy is on external storage.
                final boolean widgetPlaylistEnabledForAppwidget =
                        ( item != null ) && item.isRemote() && cacheService.isFileCached( getCurrentUri() );

                if ( isVisible != widgetPlaylistEnabledForAppwidget ) {
                    deleteItem.setVisible( widgetPlaylistEnabledForAppwidget );

                    refreshMenu = true;
                }
            }
        }
        /* Without a cache service or playlist, hide the download option items */
        else
        {
            // Unbound or without a playlist, all three items are hidden, and the menu is redrawn
            // only for those that were visible.
            if ( downloadItem != null && downloadItem.isVisible() )
            {
                downloadItem.setVisible( false );

                refreshMenu = true;
            }

            if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
            {
                cancelDownloadItem.setVisible( false );

                refreshMenu = true;
            }

            if ( deleteItem != null && deleteItem.isVisible() )
            {
                deleteItem.setVisible( false );

                refreshMenu = true;
            }
        }

        if ( refreshMenu )
        {
            /* Force the menu to be redrawn, which triggers onPrepareOptionsMenu() */
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Finds the current time view on first use; showCurrentTime and the blink runnable rely on
     * this lookup having happened.
     */
    private void setCurrentTime(final String currentTimeFormatted)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTimeFormatted);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling for whatever state the service is in now, without the
     * player-type check. When the service is not on the shown track, the controls are left idle.
     */
    private void syncWithService() {
        if ( audioService != null )
        {
            // Not on the shown track: idle controls and a steady time, while the status text stays
            // as updateStatusFor set it in showTrack.
            if ( !isPlayingCurrentTrack() )
            {
                updateControlButtons( false );
                showCurrentTime();
                return;
            }
            // isPlaying is asked of the service as a whole, which is safe here because the track
            // check above passed.
            updateControlButtons( audioService.isPlaying() );

            final AudioService.PlaybackState playbackState = audioService.getState();

            if ( playbackState == AudioService.PlaybackState.Playing )
            {
                updateSeekBar();
                showCurrentTime();

                // Prefers the cache's status over PLAYING, as in AudioServiceReceiver.
                showCacheStatus( resolveCacheState( getCurrentUri(), CacheStatus.PLAYING ) );
            }
            else if ( playbackState == AudioService.PlaybackState.Paused ) {
                blinkCurrentTime();

                showCacheStatus( CacheStatus.PAUSED );
            }
            else if ( playbackState == AudioService.PlaybackState.Stopped )
            {
                resetProgress();
                showCurrentTime();

                showCacheStatus( resolveCacheState( getCurrentUri(), CacheStatus.STOPPED ) );
            }
            /* Entering preparing state */
            else if ( playbackState == AudioService.PlaybackState.Preparing ) {
                showCurrentTime();

                if ( playlist != null ) {
                    final AudioItem item = playlist.getItem( trackIndex );

                    if ( ( item != null ) && item.isRemote() ) {
                        if ( cacheService == null || !cacheService.isFileCached( item.uri ) ) {
                            showStatusMessage( getString( R.string.buffering ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the bar to 0 and the time text to 0:00; the bar's maximum is kept.
     */
    private void resetProgress() {
        // Reset local progress bar
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }

        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }

        setCurrentTime( "0:00" );
    }

    /**
     * Finds the seek bar again on every call, then either mirrors the live player when it is
     * prepared on this track or shows the position saved in the cache. It also installs the change
     * listener and sets the buttons; without an audio service only the view lookup happens, and
     * audioConnection calls it again on connect.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ( ( seekBar != null ) && ( audioService != null ) )
        {
            final boolean isCurrentPlaylist = ( ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) );
            final boolean isCurrentTrack = ( isCurrentPlaylist && ( audioService.currentIndex == trackIndex ) );

            // Live values are used only when the player is prepared and on the shown track;
            // otherwise a stale duration from another track would be shown.
            if ( audioService.isPrepared() && isCurrentTrack )
            {
                // The seek bar's range is in milliseconds, matching getPosition(), seekTo()
                // and formatTime().
                seekBar.setMax( audioService.getDuration() );

                final int seekPosition = audioService.getPosition();

                if ( seekPosition > 0 )
                {
                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.formatTime( seekPosition ) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }

                // The service's duration replaces the total time shown from the item's own
                // duration in showTrack.
                final int totalDuration = audioService.getDuration();

                setTotalTime( totalDuration > 0 ? TimeFormatter.formatTime( totalDuration ) : "0:00" );

                /* If we're still playing audio, wait a second and update the progress */
                if ( audioService.isPlaying() )
                {
                    // Starts the once-a-second polling loop; progressUpdater keeps re-posting
                    // itself while playing.
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
            /* Restore and show the most-recent position */
            else
            {
                // Not on the shown track: the position saved in the cache is shown instead.
                final AudioItem item = ( playlist != null ) ? playlist.getItem( trackIndex ) : null;

                if ( cacheService != null && item != null )
                {
                    /* Set current time from the position saved in the cache if possible */
                    final int seekPosition = cacheService.getCacheIndex( item.uri );

                    if ( seekPosition > 0 )
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTime( TimeFormatter.formatTime( seekPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }
                else
                {
                    // Without a cache service or item, only the bar is reset and the time text
                    // keeps its value.
                    seekBar.setProgress( 0 );
                }
            }

            // The listener is set on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser
                        )
                        {
                            // fromUser is false for the setProgress calls made in this class, so
                            // only user drags seek or store a position.
                            if ( fromUser && ( audioService != null ) )
                            {
                                // Seek in the player only if it is playing the file of this activity
                                final boolean isCurrentPlaylist = ( ( playlist != null ) && playlist.isSamePlaylist( audioService.getPlaylist() ) );
                                final boolean isCurrentTrack = ( isCurrentPlaylist && ( audioService.currentIndex == trackIndex ) );

                                if ( isCurrentTrack )
                                {
                                    // While another track plays, the drag only moves the bar and
                                    // the saved position, which getSeekPosition then passes as
                                    // SEEK_TO on the next play.
                                    audioService.seekTo( progress );
                                }

                                // Update the elapsed time
                                setCurrentTime( TimeFormatter.formatTime( progress ) );

                                /* Update position in cache without changing its status */
                                if ( cacheService != null )
                                {
                                    cacheService.setCacheSize( getCurrentUri(), progress );
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar seekBar )
                        {
                        }

                        @Override
                        public void onStopTrackingTouch( SeekBar seekBar )
                        {
                        }
                    }
            );

            // Pause shows only while the service plays this track.
            updateControlButtons( audioService.isPlaying() && isCurrentTrack );
        }
    }

    /**
     * Starts toggling the current time's visibility; showCurrentTime stops it.
     */
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once setCurrentTime has found the time view, since it must force that view visible
     * after stopping the blink.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Analytics title for this screen, taken from the podcast's activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast11950_activity_title );
    }

    /**
     * Fixed analytics type for every episode screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * False keeps the base activity from applying its own window color handling here.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of possible parent screens, read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Delegates to the static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The activity is finished before the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the context entries 11 to 19 added in onCreateContextMenu; other ids go to the base
     * class. Most entries return true directly; entries 14, 15 and 11, when it has an item, break
     * out of the switch and fetch the analytics title before returning true.
     */
    @Override
    public boolean onContextItemSelected(
            MenuItem item
    )
    {
        Intent intent;

        switch ( item.getItemId() )
        {
            case 11:
            {
                if ( playlist != null )
                {
                    final AudioItem currentItem = playlist.getItem( trackIndex );
                    if ( currentItem != null )
                    {
                        // A fresh request code keeps this PendingIntent distinct from others built
                        // on the same intent.
                        final int requestCode = RequestCodes.next();
                        // Built from this playlist and track and handed to the cache as the
                        // autoplay intent, which the unbound path sends as the AUTOPLAY_INTENT
                        // extra.
                        final PendingIntent playIntent = Podcast11950.makePlayPendingIntent( this, playlist, trackIndex, currentItem.title, requestCode );
                        if ( cacheService != null )
                        {
                            cacheService.startDownloadWithOptions( getCurrentUri(), false, true, playIntent );
                        }
                        else
                        {
                            // When unbound, the same request goes to the cache service as a
                            // DOWNLOAD intent with autoplay extras.
                            intent = new Intent( "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri() );
                            intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true );
                            intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", playIntent );

                            startService( intent );
                        }

                        break;
                    }
                }

                return true;
            }
            case 12:
            {
                if ( cacheService != null )
                {
                    // Plain download without autoplay; when unbound it is sent as a DOWNLOAD
                    // intent with AUTOPLAY false.
                    cacheService.startDownload( getCurrentUri(), false );

                    return true;
                }

                intent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                );

                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri() );
                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false );

                startService( intent );

                return true;
            }
            case 13:
            {
                if ( cacheService != null )
                {
                    // Cancel needs a bound cache service; unbound, the entry does nothing.
                    cacheService.cancelDownload( getCurrentUri() );
                }

                return true;
            }
            case 14:
            {
                // Streams regardless of the play mode preference.
                startPlayback( PlayerType.STREAM );

                break;
            }
            case 15:
            {
                // Plays in the mode read from preferences in onStart.
                startPlayback( playerType );

                break;
            }
            case 16:
            {
                // Pause is sent only when the service stands on the shown track.
                if ( isPlayingCurrentTrack() )
                {
                    pausePlayback();
                }

                return true;
            }
            case 17:
            {
                /* Stop only if the playlist corresponds to our podcast */
                if ( isPlaylistActive() )
                {
                    intent = new Intent( "com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService( intent );
                }

                return true;
            }
            case 18:
            {
                /* Rewind only if the playlist corresponds to our podcast */
                if ( isPlaylistActive() )
                {
                    audioService.seekTo( 0 );

                    if ( cacheService != null && playlist != null )
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if ( currentItem != null )
                        {
                            cacheService.setCacheSize( currentItem.uri, 0 );
                        }
                    }

                    /* Only update the seek bar if the player has our track loaded */
                    if ( getSeekBar() != null && isPlayingCurrentTrack() )
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }

                return true;
            }
            case 19:
            {
                // Deletes the cached copy; when unbound, the request goes as a DELETE intent, and
                // the cache's DELETED broadcast later updates this screen.
                if ( cacheService != null )
                {
                    cacheService.deleteCached( getCurrentUri() );

                    return true;
                }

                intent = new Intent(
                        "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                );

                intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri() );
                startService( intent );

                return true;
            }
            default:
            {
                return super.onContextItemSelected( item );
            }
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the controls, resolves podcastId and the saved track, loads a content ad and sets the
     * volume stream and colors. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must be set before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Podcast11950_activity_title );

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The episode controls are inflated into the stub; NO_ID leaves the inflated root's
            // own id in place, and a failed inflation hides the stub.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the buttons container open the context menu on long
        // press.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if ( podcastId == -1 )
        {
            // Resolved once; the field keeps any value that is not -1.
            podcastId = ActivityUtils.getActivityIndex( this, "com.zalnodor.murottalalquran.quranmp3.Podcast11950" );
        }

        if (savedInstanceState != null)
        {
            // Read under the same "Track" key that onSaveInstanceState writes; getInt returns 0
            // when the key is missing.
            trackIndex = savedInstanceState.getInt( "Track" );

            // showTrack needs a playlist; without one, onStart loads it and shows trackIndex.
            if ( ( playlist != null ) && ( trackIndex != -1 ) )
            {
                showTrack( trackIndex );
            }
        }

        if ( ( playlist != null ) && ( trackIndex == -1 ) )
        {
            final Intent intent = getIntent();
            if ( intent != null )
            {
                final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                playlist = Podcast11950_PlaylistManager.getLoadedPlaylist();
                showTrack( trackIndex );
            }
        }

        AdLoader.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // No accent color yet, so the text color is taken from the toolbar theme.
        applyToolbarColor( -1 );
    }

    /**
     * Offers actions for the shown episode. Without both a bound cache service and a playlist,
     * only the header title appears. A remote, uncached item gets download, cancel, stream, pause
     * and stop entries by its cache status; any other item gets play, pause and stop entries by
     * player state. Rewind and Delete are decided for all items.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );

        /* Ensure that there is actually a menu */
        if ( menu == null )
        {
            return;
        }

        menu.setHeaderTitle( R.string.audio_context_menu_title );

        if ( ( cacheService != null ) && ( playlist != null ) )
        {
            final AudioItem item = playlist.getItem( trackIndex );

            // Remote items without a cached copy get the download and stream entries.
            if ( item != null && item.isRemote() && !cacheService.isFileCached( getCurrentUri() ) )
            {
                if ( downloadEnabled && isDownloadable( getCurrentUri() ) )
                {
                    addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
                    addMenuItem( menu, 12, R.string.audio_context_menu_download );
                }

                if ( isQueuedOrDownloading( getCurrentUri() ) ) {
                    addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
                }

                // Streaming is offered only when the cache reports none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
                final CacheStatus cacheStatus = getCacheState( getCurrentUri() );
                final boolean isStreamable =
                        ( cacheStatus != CacheStatus.STREAMING &&
                          cacheStatus != CacheStatus.DOWNLOADING &&
                          cacheStatus != CacheStatus.DOWNLOADED &&
                          cacheStatus != CacheStatus.PLAYING &&
                          cacheStatus != CacheStatus.PAUSED
                        );

                if ( isStreamable ) {
                    addMenuItem( menu, 14, R.string.audio_context_menu_stream );
                }

                // isPlayingCurrentTrack checks the service for null before isPlaying is called.
                if ( isPlayingCurrentTrack() && audioService.isPlaying() ) {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }

                if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            }
            else if ( audioService == null )
            {
                if ( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play );
                }
            }
            else
            {
                if ( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play );
                }

                if ( isPlayingCurrentTrack() && audioService.isPlaying() ) {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }

                if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            }

            // Rewind is offered only once the position is above zero; the field is read directly,
            // so it is skipped while onStop has cleared it and no lookup has happened since.
            if ( seekBar != null && seekBar.getProgress() > 0 ) {
                addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
            }

            // Safe to call here because this block runs only with a bound cache service.
            if ( cacheService.isFileCached( getCurrentUri() ) )
            {
                addMenuItem( menu, 19, R.string.audio_context_menu_delete );
            }
        }
    }

    /**
     * Inflates the episode options menu and keeps the goto, download, cancel and delete items for
     * later visibility updates. The share item is shown as an action with the share icon when
     * showShareItem is true, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.podcast_episode_options_menu, menu );

        gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );

        if ( showShareItem )
        {
            final MenuItem shareItem = menu.findItem( R.id.share );

            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the intent so later getIntent calls in onStart read the new TRACK_INDEX. The loaded
     * playlist replaces the current one only when it is not null, and an index of -1 leaves the
     * shown episode as it is.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            final Playlist playlist = Podcast11950_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
            {
                this.playlist = playlist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Handles the options menu items by resource id. Cache actions fall back to start-service
     * intents when unbound, except cancel, which needs the bound service; other ids go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.cancel_download:
            {
                if ( cacheService != null )
                {
                    cacheService.cancelDownload( getCurrentUri() );
                }

                return true;
            }
            case R.id.delete:
            {
                if ( cacheService != null )
                {
                    cacheService.deleteCached( getCurrentUri() );
                }
                else
                {
                    final Intent intent = new Intent(
                            "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );

                    intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri() );
                    startService( intent );
                }

                return true;
            }
            case R.id.download:
            {
                if ( cacheService != null )
                {
                    cacheService.startDownload( getCurrentUri(), false );
                }
                else
                {
                    final Intent intent = new Intent(
                            "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );

                    intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", getCurrentUri() );
                    intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false );

                    startService( intent );
                }

                return true;
            }
            // Jumps to the playlist's current index; -1 means there is no current track and a
            // toast says so.
            case R.id.goto_current_track:
            {
                if ( playlist != null )
                {
                    final int currentTrackIndex = playlist.getCurrentIndex();

                    if ( currentTrackIndex != -1 )
                    {
                        showTrack( currentTrackIndex );
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }

                return true;
            }
            case R.id.preferences:
            {
                // Opens the podcast preferences; onStart reads the play mode again when the user
                // comes back.
                final Intent preferencesIntent = new Intent( this, PodcastPreferences.class );

                startActivity( preferencesIntent );

                return true;
            }
            case R.id.rewind:
            {
                /* Rewind only if the playlist corresponds to our podcast */
                if ( isPlaylistActive() )
                {
                    // Same rewind as context entry 18: it acts on the service's track and zeroes
                    // the playlist's current item in the cache.
                    audioService.seekTo( 0 );

                    if ( cacheService != null && playlist != null )
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if ( currentItem != null )
                        {
                            cacheService.setCacheSize( currentItem.uri, 0 );
                        }
                    }

                    /* Only update the seek bar if the player has our track loaded */
                    if ( getSeekBar() != null && isPlayingCurrentTrack() )
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }

                return true;
            }
            // Shares a plain-text line built from the shown item: the title, then any of artist,
            // album and parsed date joined by commas in parentheses, then a space and the URI, all
            // passed to the listening_to string. Without a playlist the activity title is shared.
            case R.id.share:
            {
                String title = getTitle().toString();

                if ( playlist != null )
                {
                    String shareTextExtra = "";

                    final AudioItem currentTrack = playlist.getItem( trackIndex );

                    if ( currentTrack != null )
                    {
                        String trackInfo = currentTrack.title;

                        final String artist = currentTrack.artist;
                        final String album = currentTrack.album;
                        final String date = currentTrack.date;

                        final boolean hasArtist = ( artist != null && artist.length() > 0 );
                        final boolean hasAlbum = ( album != null && album.length() > 0 );
                        final boolean hasDate = ( date != null && date.length() > 0 );

                        // The parentheses open whenever any field is present, so if only a date
                        // exists and it fails to parse, an empty pair is added.
                        if ( hasArtist || hasAlbum || hasDate )
                        {
                            trackInfo += " (";

                            if ( hasArtist )
                            {
                                trackInfo += artist;

                                if ( hasAlbum )
                                {
                                    trackInfo += ", " + album;
                                }

                                if ( hasDate )
                                {
                                    final Date parsedDate = DateParser.parse( date );
                                    if (parsedDate != null)
                                    {
                                        trackInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if ( hasAlbum )
                            {
                                trackInfo += album;

                                if ( hasDate )
                                {
                                    final Date parsedDate = DateParser.parse( date );
                                    if (parsedDate != null)
                                    {
                                        trackInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if ( hasDate )
                            {
                                final Date parsedDate = DateParser.parse( date );
                                if (parsedDate != null)
                                {
                                    trackInfo += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackInfo += ")";
                        }

                        shareTextExtra = trackInfo + " " +
                                         currentTrack.uri;
                    }

                    // With a playlist but no item at trackIndex, shareTextExtra is still empty, so
                    // the shared title becomes an empty string.
                    title = shareTextExtra;
                }

                final Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString( R.string.listening_to, title )
                );

                startActivity( shareIntent );

                return true;
            }
            case R.id.stop:
            {
                /* Stop only if the playlist corresponds to our podcast */
                if ( isPlaylistActive() )
                {
                    // Stop is sent only when the service holds this playlist.
                    startService( new Intent( "com.zalnodor.murottalalquran.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class ) );
                }

                return true;
            }
            default:
            {
                return super.onOptionsItemSelected( item );
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Runs on every menu redraw, including those requested by updateMenuItems and
     * updateGotoMenuItem. Goto is visible when the service holds this playlist, its current index
     * is set and it differs from the shown track. The download items follow the cache status and
     * are hidden when downloads are disabled, the cache is unbound or there is no playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        if ( gotoCurrentTrackItem != null )
        {
            if ( playlist != null && audioService != null )
            {
                final boolean isActive = playlist.isSamePlaylist( audioService.getPlaylist() );
                final int currentTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible( isActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex );
            }
            else
            {
                gotoCurrentTrackItem.setVisible( false );
            }
        }

        if ( downloadEnabled && cacheService != null && playlist != null )
        {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem( trackIndex );
            final boolean showDownloadItems = ( item != null ) && item.isRemote() && !cacheService.isFileCached( uri );

            if ( downloadItem != null )
            {
                downloadItem.setVisible( showDownloadItems && isDownloadable( uri ) );
            }

            if ( cancelDownloadItem != null )
            {
                cancelDownloadItem.setVisible( showDownloadItems && isQueuedOrDownloading( uri ) );
            }

            if ( deleteItem != null )
            {
                // Delete is shown for remote items that have a cached copy.
                deleteItem.setVisible( ( item != null ) && item.isRemote() && cacheService.isFileCached( getCurrentUri() ) );
            }
        }
        else
        {
            if ( downloadItem != null )
            {
                downloadItem.setVisible( false );
            }

            if ( cancelDownloadItem != null )
            {
                cancelDownloadItem.setVisible( false );
            }

            if ( deleteItem != null )
            {
                deleteItem.setVisible( false );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the shown track under "Track" so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        outState.putInt( "Track", trackIndex );
    }

    /**
     * Loads the playlist and shows the track, reads the play mode, binds the audio service, starts
     * and binds the cache service, registers the three receivers and draws the seek bar. The
     * pending flags and the null receiver fields keep a repeated onStart from binding or
     * registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if ( playlist == null )
        {
            playlist = Podcast11950_PlaylistManager.getLoadedPlaylist();
        }

        if ( playlist != null )
        {
            // A track kept in trackIndex takes priority over the TRACK_INDEX extra of the
            // launching intent.
            if ( trackIndex != -1 )
            {
                showTrack( trackIndex );
            }
            else
            {
                final Intent intent = getIntent();
                if ( intent != null )
                {
                    final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if ( trackIndex != -1 )
                    {
                        showTrack( trackIndex );
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies when the user
        // comes back.
        playerType = PodcastPreferences.getDefaultPlayMode( this );

        if ( !audioConnected && !audioBindPending )
        {
            // Only bound, not started; the audio service is started later by startAndBind when
            // playback begins.
            audioBindPending = true;

            final Intent intent = new Intent(
                    "com.zalnodor.murottalalquran.quranmp3.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class
            );

            intent.putExtra( "com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2 );

            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        if ( !cacheBound && !cacheBindPending )
        {
            cacheBindPending = true;

            final Intent intent = new Intent(
                    "com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );

            // Started as well as bound so the cache service keeps running after unbind;
            // BIND_IMPORTANT asks the system to treat the service as important to this client.
            startService( intent );
            bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        }
        else if ( cacheBound && ( cacheService != null ) )
        {
            // Already bound from an earlier start, so the cache files are only reselected.
            cacheService.switchFile( "audio_cache.dat" );
            cacheService.preloadFile( "Podcast11950_cache.dat" );
        }

        if ( audioReceiver == null )
        {
            final IntentFilter intentFilter = new IntentFilter( "com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED" );

            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR" );

            // An intent filter matches only intents whose categories it lists, so adding DEFAULT
            // lets broadcasts that carry that category through as well.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();

            if ( audioReceiver != null )
            {
                localBroadcastManager.registerReceiver(
                        audioReceiver,
                        intentFilter
                );
            }
        }

        if ( fileDownloaderReceiver == null )
        {
            final IntentFilter intentFilter =
                new IntentFilter( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.DOWNLOADED" );

            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.ERROR" );

            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if ( fileDownloaderReceiver != null )
            {
                localBroadcastManager.registerReceiver(
                        fileDownloaderReceiver,
                        intentFilter
                );
            }
        }

        if ( cacheReceiver == null )
        {
            final IntentFilter intentFilter =
                new IntentFilter( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED" );

            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED" );
            intentFilter.addAction( "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR" );

            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheReceiver = new AudioCacheServiceReceiver();

            if ( cacheReceiver != null )
            {
                localBroadcastManager.registerReceiver(
                        cacheReceiver,
                        intentFilter
                );
            }
        }

        // Until the audio service connects, this only looks up the seek bar; audioConnection calls
        // it again on connect.
        updateSeekBar();
    }

    /**
     * Saves cache data while cacheService is still set, then unbinds both services, unregisters
     * the receivers and clears the service and receiver fields so onStart can bind and register
     * again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        /* Save any pending cache data */
        AudioCacheService.requestSave( this, cacheService );

        if ( audioConnected )
        {
            unbindService( audioConnection );

            audioConnected = false;
            audioBindPending = false;

            audioService = null;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );

            cacheBound = false;
            cacheBindPending = false;

            cacheService = null;
        }

        if ( audioReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioReceiver );

            audioReceiver = null;
        }

        if ( fileDownloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );

            fileDownloaderReceiver = null;
        }

        if ( cacheReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( cacheReceiver );

            cacheReceiver = null;
        }

        // Cleared so the next use looks the views up again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 leaves the backgrounds as they are; any other swatch colors the music
     * controls and the episode header. The title text color then goes to applyToolbarColor, where
     * -1 again means the themed color.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int titleTextColor )
    {
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( toolbarColor );
            }

            final LinearLayout episodeHeader = (LinearLayout) findViewById( R.id.episode_header );
            if ( episodeHeader != null )
            {
                episodeHeader.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarColor( titleTextColor );
    }

    /**
     * Sets the layout that holds the episode header, controls stub, text views and ad container
     * found by the other methods.
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_episode_main );
    }
}
