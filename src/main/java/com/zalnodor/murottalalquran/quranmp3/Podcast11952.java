/*
 * Shows one fixed podcast playlist in a RecyclerView and controls playback, downloads, sharing and
 * sound setting for its tracks through two bound services: AudioService plays tracks and
 * AudioCacheService downloads and tracks cache status. onCreate either builds the playlist
 * straight from resource arrays or asks Podcast11952_PlaylistManager to load or expand it. The
 * manager's broadcasts reach PlaylistManagerReceiver, which installs the result through
 * syncPlaylistWithService and refreshAdapter. onStart binds both services and registers four local
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters, so the cache fields are
 * empty outside the started state. The options menu, the per-row context menu and the transport
 * buttons send action intents to the services, and CacheSyncTask aligns cache status with storage
 * and player state whenever a service connects or a cache file loads.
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
 * Receives row clicks and row long-presses from PlaylistAdapter, which calls onEpisodeClick and
 * onCreateItemContextMenu with the playlist position of the row; View.OnClickListener covers the
 * transport buttons handled in onClick.
 */
public class Podcast11952 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Static and not assigned anywhere else in this class, so the download entries of the context
     * menu depend only on the cache status of the track.
     */
    private static boolean downloadMenuEnabled = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // A hidden share item is removed from the inflated menu rather than made invisible, so
        // onOptionsItemSelected cannot receive R.id.share in that case.
        if (this.shareMenuVisible) {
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

        // The refresh item is kept only for expandable playlists, and refreshItem is remembered so
        // startRefreshProgress and stopRefreshProgress can expand and collapse its action view. A
        // refresh that started before the menu existed left refreshInProgress true, and its
        // progress is shown here once the item is found.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled records whether a case consumed the item; anything that leaves it false falls
        // through to the superclass at the end.
        boolean handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen only when the service holds this same playlist and the
            // playlist has a current index. The playlist reaches that screen through
            // Podcast11952_PlaylistManager.setCurrentPlaylist, so it must be set before
            // startActivity. The break inside the if skips the toast, so every other path shows
            // no_current_track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();

                    if (isCurrent && currentIndex != -1) {
                        handled = true;
                        final Intent intent = new Intent(this, Podcast11952_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast11952_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is delivered as a startService intent that carries the service's own
                    // stop action and class, not as a direct call on the bound object.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            // Builds the shared text in priority order. When the service is active, it uses the
            // now-playing text unless that equals the no_track string, followed by the current
            // item's URI; for text T and URI U this gives listening_to(T) + " " + U. Otherwise it
            // describes this playlist's current item. If both leave nothing, a listening_to line
            // with the app name is shared.
            case R.id.share: {
                String desc = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        desc = this.getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    desc = this.describeItem(this.playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    final String appName = ActivityUtils.getAppName(this, this.themeId);
                    desc = this.getString(R.string.listening_to, appName);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            // The scroll position is saved first so that refreshAdapter can return the list to the
            // same row once the expanded playlist arrives; then a new expansion is started, which
            // also shows refresh progress.
            case R.id.refresh:
                this.saveScrollPosition();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            // Repeat items are handled only when a playlist exists; with none, handled stays false
            // and the superclass gets the item. No help text is passed, so no toast appears from
            // the menu.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same test as the goto_current_track handler, so the item is visible exactly
        // when selecting it would open the episode screen instead of the toast.
        final MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                visible = (isCurrent && currentIndex != -1);
            }
            gotoCurrentTrackItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only the share entry can be added.
            if (this.cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.isFileCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        final CacheItem.CacheStatus status = this.cacheService.getStatus(item.uri);
                        // Download is offered only when no download is queued, running or finished
                        // and the track is not playing from cache. For example, a NONE or STOPPED
                        // status passes.
                        final boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the track is streaming; plain
                            // download is still offered.
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download for this URI is running.
                    if (this.cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(CONTEXT_GROUP_DOWNLOAD_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    final CacheItem.CacheStatus streamStatus = this.cacheService.getStatus(item.uri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isTrackCurrent needs both the same playlist in the service and this row as
                    // its current index. When it is true, audioService is known to be non-null, so
                    // the calls on it below are safe from a null reference.
                    final boolean isCurrent = (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
                    final boolean isTrackCurrent = (isCurrent && this.playlist.isCurrentIndex(position));
                    if (isTrackCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // A current track that is playing or paused offers stop, plus rewind once the
                    // service position is above 0. Any other track offers rewind when the cache
                    // service returns an index above 0 for its URI.
                    if (isTrackCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getCacheIndex(item.uri) > 0) {
                        contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, asset or already downloaded track
                    boolean isCurrent = (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
                    final boolean isTrackCurrent = (isCurrent && this.playlist.isCurrentIndex(position));

                    // For local tracks the state stored on the playlist is read instead of asking
                    // the service; syncPlaylistWithService copies the service state onto the
                    // playlist.
                    final AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered unless this row is the current track and already Playing.
                    // Pause is offered for Playing or Preparing, and stop for any state except
                    // Stopped.
                    if (!isTrackCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isTrackCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // A non-current track offers rewind when its cache index is above 0, e.g.
                        // 0 adds nothing and 1 adds the entry.
                        final int seekPosition = this.cacheService.getCacheIndex(item.uri);
                        if (seekPosition > 0) {
                            contextMenu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache service reports a cached file for the
                    // URI.
                    if (item != null && this.cacheService.isFileCached(item.uri)) {
                        contextMenu.add(CONTEXT_GROUP_DELETE_DOWNLOADED, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added independently of the cache service, so it is the one entry every
            // valid row can have.
            if (this.shareEnabled) {
                contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built. An id of -1 does not
        // name a row, so the item goes to the superclass.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        switch (item.getGroupId()) {
            // Stream and play both go through playTrackAt, which picks up a saved seek position
            // from the cache service if one exists.
            case CONTEXT_GROUP_STREAM:
            case CONTEXT_GROUP_PLAY:
                this.playTrackAt(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Only remote tracks that are not live streams are downloaded. With a bound cache
            // service the download starts in-process. Otherwise an AudioCacheService DOWNLOAD
            // intent with the URI and AUTOPLAY false is started, which also starts that service.
            case CONTEXT_GROUP_DOWNLOAD: {
                Intent i = null;
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false);
                        } else {
                            i = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", false);
                        }
                    }
                }
                if (i != null) {
                    this.startService(i);
                }
                handled = true;
                break;
            }

            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                Intent downloadIntent = null;
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from RequestCodes.next() keeps this PendingIntent
                        // separate from earlier ones. PendingIntents for the same service and
                        // action that differ only in extras are otherwise matched and reused,
                        // which would carry the wrong track index.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoplayIntent = Podcast11952.createPlayPendingIntent(this, this.playlist, position, audioItem.title, requestCode);
                        // If no pending play intent could be created, an error toast is shown and
                        // no download is started.
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownloadWithOptions(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                downloadIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (downloadIntent != null) {
                    this.startService(downloadIntent);
                }
                handled = true;
                break;
            }

            // Cancelling needs the bound cache service; without it the entry does nothing and is
            // still reported as handled.
            case CONTEXT_GROUP_DOWNLOAD_CANCEL:
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;

            // Shares the description of the chosen row, not the service's current track. An empty
            // description falls back to a listening_to line with the app name.
            case CONTEXT_GROUP_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String desc = this.describeItem(audioItem);
                            if (desc.length() == 0) {
                                final String appName = ActivityUtils.getAppName(this, this.themeId);
                                desc = this.getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final boolean isTrackCurrent = (isCurrent && this.playlist.isCurrentIndex(position));
                    if (isTrackCurrent) {
                        // Before sending pause, the service is marked active with player type 2,
                        // as playTrackAt does before play.
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_STOP:
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final boolean isTrackCurrent = (isCurrent && this.playlist.isCurrentIndex(position));
                    if (isTrackCurrent) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                handled = true;
                break;

            // Rewind has two independent parts. When this row is the current track, the service
            // seeks to 0. When the cache service is bound, the stored size for the URI is reset to
            // 0. If either happened, all rows are redrawn so they read the new state.
            case CONTEXT_GROUP_REWIND:
                if (this.audioService != null && this.playlist != null) {
                    boolean seek = false;

                    final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final boolean isTrackCurrent = (isCurrent && this.playlist.isCurrentIndex(position));
                    if (isTrackCurrent) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        seek = true;
                    }
                    if (this.cacheService != null) {
                        final String uri = this.playlist.getUri(position);
                        this.cacheService.setCacheSize(uri, 0);
                        seek = true;
                    }

                    if (seek) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            // With a bound cache service the cached file is deleted in-process. Otherwise a DELETE
            // intent for the URI is started. The DELETED broadcast that follows is handled by
            // AudioCacheServiceReceiver.
            case CONTEXT_GROUP_DELETE_DOWNLOADED:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        Intent deleteIntent = null;
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                        } else {
                            deleteIntent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI", audioItem.uri);
                        }
                        if (deleteIntent != null) {
                            this.startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;

            // Stores the item and shows the progress dialog. onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO then starts the fetch for trackInfoItem.
            case CONTEXT_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;

            // Setting a sound first needs the write-settings permission (API 23 and up) and then
            // storage write permission. The group id travels on as the request code, so
            // onActivityResult and onRequestPermissionsResult can resume the same action for the
            // same row.
            case CONTEXT_GROUP_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequestPermission(CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequestPermission(CONTEXT_GROUP_NOTIFICATION, position);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;

            case CONTEXT_GROUP_ALARM:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneOrRequestPermission(CONTEXT_GROUP_ALARM, position);
                    } else {
                        this.requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, position);
                    }
                }
                handled = true;
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Applies the repeat mode to the service and to this playlist, then stores the enum name under
     * REPEAT_MODE in the preferences file named after SoundBoardActivity. commit writes
     * synchronously on the calling thread.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String helpText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }
        final SharedPreferences prefs = this.getSharedPreferences("com.zalnodor.murottalalquran.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Podcast11952.KEY_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }
        if (helpText != null && helpText.length() > 0 && helpText != null && helpText.length() > 0) {
            // A single Toast is created lazily and reused, so repeated taps on the repeat
            // indicator replace its text instead of queueing new toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(helpText);
                this.toast.show();
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whatever the play state. Transport
     * buttons and AudioServiceReceiver use it to decide whether service commands and broadcasts
     * concern this screen.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0, an existing PendingIntent
     * that has the same request code and a matching intent is returned as it was, old extras
     * included, so callers pass a fresh request code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds an AudioService PLAY intent. It carries the track index, player type 2, the playlist
     * id when a playlist is given, the manager's action prefix and an optional title. It also
     * embeds a PendingIntent for the manager's load intent of Podcast11952_playlist.json, made
     * with its own new request code.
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
                Podcast11952_PlaylistManager.getActionPrefix());
        // An empty or null title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TITLE", title);
        }
        Intent loadIntent = Podcast11952_PlaylistManager.createLoadIntent(context, "Podcast11952_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Returns the listening_to string filled with a one-line description. The description is the
     * title, then in parentheses whichever of artist, album and date exist, then the URI. For
     * example, title T, artist A, no album and date D give "T (A, D') U", where D' is the
     * formatted date; title T with only album B gives "T (B) U". Without a title, the URI alone is
     * used, and with neither an empty string is passed to the format.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            // FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE prints an abbreviated date
                            // with no time of day.
                            text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            text = text + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        text = text + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title = text + ")";
                }
                desc = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // Without a title, a non-empty URI becomes the whole description; otherwise desc
                // stays empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Records the request and the row in pendingRequestCode and pendingItemId, then checks
     * WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set at once; if not, permission is
     * asked for, after a rationale dialog when the system suggests one. onRequestPermissionsResult
     * reads pendingItemId when the answer arrives.
     */
    private void setRingtoneOrRequestPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // means the permission must still be obtained.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast11952.this.pendingRequestCode = -1;
                                Podcast11952.this.pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request reuses pendingRequestCode as its code, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Podcast11952.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Podcast11952.this.pendingRequestCode);
                                return;
                            default:
                                Podcast11952.this.pendingRequestCode = -1;
                                Podcast11952.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast11952.this.pendingRequestCode = -1;
                        Podcast11952.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system permission prompt is shown directly; the
            // pending fields stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the context group to the sound type that setRingtone expects: ringtone group 1
        // gives type 1, notification group 2 gives type 2, and alarm group 3 gives type 4.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                this.setRingtone(itemId, 1);
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                this.setRingtone(itemId, 2);
                break;
            case CONTEXT_GROUP_ALARM:
                this.setRingtone(itemId, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct set so a later onActivityResult finds no pending request to
        // resume.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load Podcast11952_playlist.json with the given maximum
     * age in milliseconds; onCreate passes 86400000 (24 hours) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.action.LOAD",
                null, this, Podcast11952_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11952_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives the fetch result from a TrackInfoTask listener. The task and item fields are
     * cleared at once, so onSaveInstanceState no longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog swap is posted to the handler, which was created with the activity and
            // therefore runs on its thread. The progress dialog is removed, the info fields are
            // filled, the scroll offset is reset to the top and showingTrackInfo is set so
            // recreation restores the dialog.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast11952.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Podcast11952.this.setTrackInfo(item, metadata);
                    Podcast11952.this.trackInfoScrollY = 0;
                    Podcast11952.this.showingTrackInfo = true;
                    Podcast11952.this.showDialog(DIALOG_TRACK_INFO);
                    Podcast11952.this.shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo* strings that onPrepareDialog shows. Artist, album and year are set to
     * empty on every call, so their rows are hidden in the dialog; the description comes from the
     * item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastInfo;
        // The comparison is by reference with the instance ShoutcastInfo.empty() returns. Any
        // other metadata object builds a five-line summary: online or offline from status, current
        // and unique listeners, peak, maximum and bitrate. The song title, when present, follows
        // the item title after a blank line.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            // Without stream metadata, only the item title is used and the stream section stays
            // empty, which hides it in the dialog.
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service maps the file name to a path that exists. A null service or
     * an empty or null name counts as unavailable without touching storage.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Metadata is fetched for any non-null URL except the one stored in lastBadHtml, which
     * survives recreation through the saved state.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * On OK, the system MANAGE_WRITE_SETTINGS screen for this package is opened and the result
     * comes back to onActivityResult with REQUEST_WRITE_SETTINGS, with the pending request and row
     * kept. Any other answer, or cancelling, clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast11952.this.pendingRequestCode = -1;
                        Podcast11952.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalnodor.murottalalquran.quranmp3"));
                        Podcast11952.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default:
                        Podcast11952.this.pendingRequestCode = -1;
                        Podcast11952.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast11952.this.pendingRequestCode = -1;
                Podcast11952.this.pendingItemId = -1;
            }
        });
    }

    // Carries the current track of the service's playlist over to the given playlist and hands it to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service holds no playlist, it simply receives newPlaylist. If it holds a playlist
        // that is neither this activity's previous one nor newPlaylist, the method returns and
        // leaves the service untouched.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefaults();
                if (!servicePlaylist.isSamePlaylist(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is used if it still names the item being
                    // played. Otherwise newPlaylist is searched for that item, first by item and
                    // then by URI. Only a valid index is applied; with -1 the current index of
                    // newPlaylist stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the playlist;
                // onCreateItemContextMenu reads it for local tracks.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is stored in statusText, which onSaveInstanceState keeps and onCreate shows again.
     * The track_title view is looked up lazily, and playTrackAt and onStop clear the cached view
     * so it is found again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Marks index as current, then plays only if the adapter has an item at that index and a
     * service reference exists. The service gets this playlist and its play action with
     * TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX", index);
            // When the cache service returns 0 or more for the URI, that value is sent as SEEK_TO;
            // -1 sends no seek extra.
            if (this.cacheService != null) {
                int seekPosition = this.cacheService.getCacheIndex(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_TO", seekPosition);
                }
            }
            this.startService(intent);
            this.trackTitleText = null;
            // If the connection was lost (audioBound false) while the service reference remains,
            // the same play intent is also used to bind again, with audioBindPending set to stop
            // onStart from binding a second time.
            if (!this.audioBound) {
                this.audioBindPending = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for type 1 that the device has telephony. Each failure shows its own toast and returns. The
     * service receives the item, the playlist's audio folder and the type; its outcome comes back
     * as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on devices without a phone.
                    if (!this.isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Types 1, 2 and 4 map to the ringtone, notification and alarm names. Any other type throws
     * IllegalArgumentException; for example 3 gives "Invalid type: 3".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a new playlist with this screen's id, manual expand mode, the current shuffle mode
     * and repeat off as the manager's current playlist, then starts an EXPAND request. The request
     * names the four resource arrays and asks for the result to be saved to
     * Podcast11952_playlist.json. Completion arrives as PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING, and both stop the progress started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Podcast11952_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same playlist id is used when onCreate builds a non-expandable playlist from
        // resources.
        builder.playlistId = "Podcast11952/podcast_playlist_13";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11952_Episode";
        Podcast11952_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11952_track_files);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11952_track_titles);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11952_track_descriptions);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11952_track_types);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11952_playlist.json");
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * The PlaylistAdapter is created on the first call, with this activity passed for its context
     * and listener parameters. Later calls swap in the current playlist and, when bound, the cache
     * service. The saved scroll position is then restored.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService,
                    R.layout.podcast_list_row_podcast11952));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCacheSource(this.cacheService);
                }
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // A pending autoPlayTrack from the launch intent is played once. Otherwise track 0 is
            // played if autoPlayFirst is set. In both cases playback starts only when the service
            // is stopped, or paused on another playlist. autoPlayTrack returns to -1 even when
            // nothing played, so it is not retried.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences, which saveScrollPosition writes,
     * defaulting to row 0.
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
     * Stores the first fully visible row together with the playlist's state name and current index
     * under listIndex, playerState and currentTrack. It runs on pause and before a manual refresh.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a layout pass, so row 0 is
            // stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Settings.System.canWrite exists from API 23; below that there is no runtime grant to check,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise any phone type other than 0
     * (PHONE_TYPE_NONE) does.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Only the "mounted" state counts; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu exists, the refresh item's action view is expanded. Otherwise
     * refreshInProgress records the request, and onCreateOptionsMenu starts the progress once the
     * item is found. The flag is also saved in instance state.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a
     * finished refresh is not started again when the menu is rebuilt.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * The SAVE intent carries only the file name; the playlist is handed over through
     * setCurrentPlaylist just before the intent is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.action.SAVE",
                null, this, Podcast11952_PlaylistManager.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.FILENAME",
                "Podcast11952_playlist.json");
        Podcast11952_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored. The episode screen gets the index as TRACK_INDEX and the
     * playlist through setCurrentPlaylist. The intent goes to AdLoader.showThen inside an
     * AdLoadCallback instead of being started here.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast11952_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast11952_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showThen(this, new AdLoadCallback(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast11952_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * After the write-settings screen, if the permission is now granted and a request is pending,
     * it resumes through setRingtoneOrRequestPermission, which may still ask for storage
     * permission. Otherwise the pending request is dropped. resultCode is not consulted;
     * canWriteSettings decides.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.setRingtoneOrRequestPermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and indicators. Play gives the service this playlist and
     * starts at its current index. Pause and stop go to the service. Prev and next use the service
     * only while it holds this playlist; otherwise they move this playlist's current index and
     * redraw, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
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
                // Prev and next without the service still work on the list alone, so the
                // highlighted row can move while nothing plays.
                if (id == R.id.prev) {
                    if (this.isPlaylistPlaying()) {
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
                    if (this.isPlaylistPlaying()) {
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
                // Each tap advances the repeat mode one step, from off to one track, from one
                // track to all tracks, and from all tracks back to off, and shows a toast naming
                // the new mode.
                if (id == R.id.indicator_repeat) {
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

    /**
     * Sets up the list and restores dialog and menu flags from the bundle. It then gets the
     * playlist in one of three ways: loading an expandable one through the manager, building a
     * fixed one from resources, or waiting for a manager already at work. Service binding is left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which uses it to register the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast11952_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The constructor sets -1, so the theme color is computed once per instance.
        if (this.themeId == -1) {
            this.themeId = ActivityUtils.getThemeColor(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was in
        // progress, meaning a GettingTrackInfo item was saved. It selects the maximum age of the
        // playlist load below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restoring refreshInProgress lets onCreateOptionsMenu restart the progress indicator
            // once the menu is built.
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // The launch intent is read only on a fresh start, so a recreated activity does not replay
        // AutoPlayTrack.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is idle, the playlist is expandable if the track type and file arrays
        // say so. In that case it is loaded from file and the refresh item is enabled; otherwise
        // it is built directly from the four resource arrays and shown at once.
        if (!Podcast11952_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11952_track_types,
                    R.array.Podcast11952_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is 86400000 ms (24 hours), or 0 when the track info dialog was
                // showing or pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Podcast11952/podcast_playlist_13";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Podcast11952_track_files,
                        R.array.Podcast11952_track_titles,
                        R.array.Podcast11952_track_descriptions,
                        R.array.Podcast11952_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.zalnodor.murottalalquran.quranmp3.Podcast11952_Episode";
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. Only the flags
            // are recomputed on a fresh start, and refresh progress is shown if it is expanding.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast11952_track_types, R.array.Podcast11952_track_files);
            }
            if (Podcast11952_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Hardware volume keys control stream 3, AudioManager.STREAM_MUSIC, while this screen is
        // in front.
        this.setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The current rotation is recorded; it stays -1 if no display is returned.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The track info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields. OK or cancel clears
     * showingTrackInfo so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Podcast11952.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Podcast11952.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch with interruption and
                // removes the dialog, so the next showDialog builds it fresh. Without a task, only
                // the dialog is dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Podcast11952.this.trackInfoTask != null) {
                            Podcast11952.this.trackInfoTask.cancel(true);
                            Podcast11952.this.trackInfoTask = null;
                            Podcast11952.this.trackInfoItem = null;
                            Podcast11952.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch so its listener does not post to a destroyed activity, and drops
     * the service reference that onStop keeps.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll position is saved on every pause, so returning from another screen restores the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the stored strings into the dialog's view. For
     * DIALOG_GETTING_TRACK_INFO, starts the fetch that eventually replaces the progress dialog
     * through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description follow one rule: the heading,
                // divider line and text are shown when the value is non-empty and all three are
                // hidden otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height; scrolling earlier would be clamped to 0.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast11952.this.trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch. A live stream uses StreamInfoTask unless its URL is lastBadHtml,
            // in which case empty info is shown at once. An asset opens its file descriptor for
            // AssetInfoTask. Anything else uses MetadataTask on the URI. Each listener ends in
            // showTrackInfo.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.shouldFetchMetadata(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo metadata) {
                                Podcast11952.this.showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo metadata) {
                        Podcast11952.this.showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder, when set and non-empty, prefixes the asset path;
                        // folder "audio" with URI "a.mp3" opens "audio/a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast11952.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask urlTask = new MetadataTask(fileListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch; removal is posted so it runs after
            // onPrepareDialog returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast11952.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Request codes are the context group ids from setRingtoneOrRequestPermission, and a grant
     * sets the sound for pendingItemId with type 1, 2 or 4. An empty grantResults, which occurs
     * when the request is interrupted, counts as denied. The pending fields are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                // A first result of 0 is PERMISSION_GRANTED; only the first entry is read because
                // one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 1);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 2);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Only for expandable playlists: if the manager's stored status is EXPANDED, the playlist is
     * expanded again; if SAVED, it is reloaded with a 24-hour maximum age. Other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11952_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Set when the framework retains a non-configuration instance; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state and menu flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch item is saved only while a fetch is running, which makes onCreate treat the
        // info dialog as pending.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured from the live view only while the info dialog is showing;
        // otherwise the stored trackInfoScrollY is written unchanged.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the broadcast receivers that onStop releases.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The two flags together stop a second bind while an earlier one has not connected yet.
        if (!this.audioBound && !this.audioBindPending) {
            this.audioBindPending = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // AudioCacheService is started before it is bound, through the application context, so it
        // keeps running after this activity unbinds. If it is still bound, it is switched to
        // audio_cache.dat and this screen's cache file is preloaded, as on first connect.
        if (!this.cacheBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            Intent intent = new Intent("com.zalnodor.murottalalquran.quranmp3.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, 65);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.switchFile("audio_cache.dat");
            this.cacheService.preloadFile("Podcast11952_cache.dat");
        }
        // Each receiver is registered only if its field is empty, so repeated onStart calls do not
        // register twice; onStop unregisters each one and empties its field.
        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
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
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart acquired and saves the playlist.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, in
        // which case that run owns the file.
        if (this.playlistExpandable && !Podcast11952_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindPending = false;
        }
        // The adapter's cache source is cleared and a cache save requested before the cache
        // service is unbound and emptied. requestSave still needs the service reference, and rows
        // must stop reading a service that is going away.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((PlaylistSource) null);
        }
        AudioCacheService.requestSave(this, this.cacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after the next start; stopping
        // refresh progress collapses the action view.
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no color was extracted, so the previous swatch color is kept.
        if (color != -1) {
            this.swatchColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist this screen shows. It is replaced when the manager broadcasts a loaded or
     * expanded playlist. On connect it is also replaced by the service's own instance when that
     * holds the same playlist, so both share one object.
     */
    private Playlist playlist;
    private PlaylistSource adapterSource;
    private int swatchColor;
    /**
     * Set from the binder on connect and emptied only in onDestroy, so the reference outlives the
     * unbind in onStop.
     */
    private AudioService audioService;
    private PlayerType playerType;
    private boolean playlistExpandable;
    /**
     * True when refresh progress was requested before the refresh menu item existed.
     */
    private boolean refreshInProgress;
    /**
     * The refresh menu item, or null when the playlist is not expandable or the menu is not built
     * yet.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    /**
     * Bound cache service; null until connected and again after onStop.
     */
    private AudioCacheService cacheService;
    private Podcast11952.CacheSyncTask cacheSyncTask;
    /**
     * Row to play automatically once the playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack;
    /**
     * Request to play the first track once ready; onCreate clears it and the connect and refresh
     * paths reset it after use.
     */
    private boolean autoPlayFirst;
    /**
     * URL that shouldFetchMetadata skips; saved in instance state under LastBad7Html.
     */
    volatile String lastBadHtml;
    private BlinkTimer timeBlinker;
    private boolean timeBlinkOn;
    private View trackInfoView;
    /**
     * Running info fetch; set in onPrepareDialog and cleared by showTrackInfo, a cancelled
     * progress dialog or onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private String statusText;
    private Toast toast;
    /**
     * Texts shown in the track info dialog; filled by setTrackInfo and kept across recreation
     * through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null marks a fetch in progress for
     * onSaveInstanceState.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's ScrollView, restored in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    int themeId;
    /**
     * True while the info dialog should be on screen; OK, cancel and the saved state keep it
     * current.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    private int defaultFlagsA;
    private int defaultFlagsB;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists.
     */
    private boolean needRefresh;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    private boolean alarmEnabled;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Pending and bound flags for the audio service; onStop resets both after unbinding.
     */
    private boolean audioBindPending;
    private boolean audioBound;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Service connections created in the constructor; they are reused by every bind and unbind of
     * this instance.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private boolean cacheBindPending;
    private boolean cacheBound;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; used to
     * move fetch results into dialogs.
     */
    private final Handler handler;

    /**
     * Group ids of context menu entries. The three sound groups double as permission request
     * codes, so they must stay distinct from other request codes such as REQUEST_WRITE_SETTINGS
     * (50).
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOADED = 19;
    /**
     * Ids of the managed dialogs passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context group and row of a sound request waiting for permission; -1 means none.
     */
    private int pendingRequestCode;
    private int pendingItemId;
    private int displayRotation;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks no theme, no pending permission request, no rotation and no auto-play track. The
     * two service connections, the blink timer and the progress updater are created here once per
     * instance.
     */
    public Podcast11952() {
        super();
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.defaultFlagsA = -536870913;
        this.defaultFlagsB = -536870913;
        this.audioBound = false;
        this.audioBindPending = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.timeBlinkOn = false;
        // A Handler made without an explicit looper attaches to the looper of the creating thread.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder exposes the service through serviceReference. If the service already
                // holds a non-empty playlist that is the same as this one, this screen adopts the
                // service's instance and the adapter shows it. If the service holds none or an
                // empty one, it receives this playlist. A different playlist is left alone.
                Podcast11952.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Podcast11952.this.audioBound = true;
                if (Podcast11952.this.playlist != null && Podcast11952.this.audioService != null) {
                    final Playlist audioServiceList = Podcast11952.this.audioService.getPlaylist();
                    if (audioServiceList != null && audioServiceList.size() != 0) {
                        if (Podcast11952.this.playlist.isSamePlaylist(audioServiceList)) {
                            Podcast11952.this.playlist = audioServiceList;
                            Podcast11952.this.audioService.playerType = 2;
                            Podcast11952.this.audioService.setActive(true);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Podcast11952.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServiceList);
                            }
                        }
                    }
                    else {
                        Podcast11952.this.audioService.setPlaylist(Podcast11952.this.playlist);
                        Podcast11952.this.audioService.playerType = 2;
                        Podcast11952.this.audioService.setActive(true);
                    }
                    // A cache sync runs after every audio connect, since the current track and
                    // play state may have changed while unbound.
                    Podcast11952.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast11952.this.cacheSyncTask != null) {
                        Podcast11952.this.cacheSyncTask.execute(new Void[0]);
                    }
                    // A pending auto-play track takes precedence over autoPlayFirst, and both
                    // flags are cleared once either plays.
                    if (Podcast11952.this.autoPlayTrack >= 0) {
                        Podcast11952.this.playTrackAt(Podcast11952.this.autoPlayTrack);
                        Podcast11952.this.autoPlayTrack = -1;
                        Podcast11952.this.autoPlayFirst = false;
                    } else if (Podcast11952.this.autoPlayFirst) {
                        Podcast11952.this.playTrackAt(0);
                        Podcast11952.this.autoPlayFirst = false;
                    }
                }
                // The menu is rebuilt on every connect so goto_current_track visibility is
                // recomputed with the service known.
                Podcast11952.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast11952.this.audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Podcast11952.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Podcast11952.this.cacheBound = true;
                // audio_cache.dat is selected and this screen's cache file preloaded; the LOADED
                // broadcast for either file triggers another sync in AudioCacheServiceReceiver.
                Podcast11952.this.cacheService.switchFile("audio_cache.dat");
                Podcast11952.this.cacheService.preloadFile("Podcast11952_cache.dat");
                // The service is marked active only when it holds this screen's playlist.
                if (Podcast11952.this.audioService != null && Podcast11952.this.playlist != null && Podcast11952.this.playlist.isSamePlaylist(Podcast11952.this.audioService.getPlaylist())) {
                    Podcast11952.this.audioService.setActive(true);
                }
                final PlaylistAdapter adapter = (PlaylistAdapter) Podcast11952.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSource(Podcast11952.this.cacheService);
                }
                Podcast11952.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast11952.this.cacheSyncTask != null) {
                    Podcast11952.this.cacheSyncTask.execute(new Void[0]);
                }
            }

            // cacheBound is cleared and the adapter stops reading the cache, but cacheService
            // keeps its reference until onStop.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast11952.this.cacheBound = false;
                Podcast11952.this.adapterSource = null;
                final PlaylistAdapter adapter = (PlaylistAdapter) Podcast11952.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheSource((PlaylistSource) null);
                }
            }
        };
        // Each tick flips the current-time text between visible and invisible; nothing happens
        // before that view has been found.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast11952.this.timeCurrentText != null) {
                    if (Podcast11952.this.timeBlinkOn) {
                        Podcast11952.this.timeCurrentText.setVisibility(View.VISIBLE);
                    }
                    else {
                        Podcast11952.this.timeCurrentText.setVisibility(View.INVISIBLE);
                    }
                    Podcast11952.this.timeBlinkOn = !Podcast11952.this.timeBlinkOn;
                }
            }
        });
        // Copies the service position to the seek bar and time text. While playing, it reschedules
        // itself on the seek bar one second later, so the loop ends by itself when playback stops.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast11952.this.audioService != null) {
                    if (Podcast11952.this.seekBar != null) {
                        final int seekPosition = Podcast11952.this.audioService.getPosition();
                        // A position of -1 is shown as 0:00 instead of being formatted.
                        if (seekPosition != -1) {
                            Podcast11952.this.seekBar.setProgress(seekPosition);
                            if (Podcast11952.this.timeCurrentText == null) {
                                Podcast11952.this.timeCurrentText = (TextView) Podcast11952.this.findViewById(R.id.time_current);
                            }
                            if (Podcast11952.this.timeCurrentText != null) {
                                Podcast11952.this.timeCurrentText.setText(TimeFormatter.formatTime(seekPosition));
                            }
                        }
                        else {
                            Podcast11952.this.seekBar.setProgress(seekPosition);
                            if (Podcast11952.this.timeCurrentText == null) {
                                Podcast11952.this.timeCurrentText = (TextView) Podcast11952.this.findViewById(R.id.time_current);
                            }
                            if (Podcast11952.this.timeCurrentText != null) {
                                Podcast11952.this.timeCurrentText.setText("0:00");
                            }
                        }
                        if (Podcast11952.this.audioService.isPlaying()) {
                            Podcast11952.this.seekBar.postDelayed(Podcast11952.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Brings the cache status of every playlist track in line with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        public CacheSyncTask() {
        }

        /**
         * Runs off the UI thread and walks each playlist track the cache service knows. It returns
         * whether anything changed, and cancellation stops the loop between tracks.
         */
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist currentPlaylist = Podcast11952.this.playlist;
            // The fields are read once, so changes made on the UI thread do not reach this loop.
            final Playlist playlist = currentPlaylist;
            final AudioCacheService cacheService = Podcast11952.this.cacheService;
            final AudioService audioService = Podcast11952.this.audioService;
            boolean changed = false;
            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (currentPlaylist != null && cacheService != null) {
                final boolean storageReadable = StorageUtils.isStorageAvailable();
                final boolean storageWritable = StorageUtils.isDownloadQueueEnabled();
                if (audioService != null) {
                    final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isCurrentItem is only used together with isCurrent, so when the service
                    // holds another playlist the empty item just fills the slot.
                    final AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An auto-save entry loses auto-save when storage is unreadable or
                                // its file is gone. A DOWNLOADED entry gains auto-save if its file
                                // exists, otherwise its status becomes NONE.
                                if (cacheItem.autoSave) {
                                    if (!(storageReadable && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setAutoSave(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReadable && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setAutoSave(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status was read before the updates above, so a DOWNLOADED entry
                                // reset to NONE in this pass is still seen as DOWNLOADED here.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads of remote, non-live tracks are restarted when
                                // the download queue is enabled; this alone does not count as a
                                // change.
                                if (storageWritable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its status in any other state.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(uri, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; play states are left as
                    // they are.
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.autoSave) {
                                    if (storageReadable && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAutoSave(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setAutoSave(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (Podcast11952.this.playlist != null) {
                final AudioCacheService service = Podcast11952.this.cacheService;
            }
            return changed;
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the view
         * still exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && Podcast11952.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast11952.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Reacts to AudioCacheService broadcasts. A status change redraws the rows. A deleted file
     * belonging to this playlist is announced by toast. A LOADED broadcast for one of this
     * screen's cache files starts a new sync and redraws. A non-empty error message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast11952.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast11952.this.playlist != null) {
                    Podcast11952.this.playlist.indexOfUri(uri);
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast11952.this.playlist != null) {
                    final int index = Podcast11952.this.playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast11952.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.FILENAME");
                // Only the two files this screen selects and preloads trigger a sync; other
                // screens' cache files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11952_cache.dat"))) {
                    Podcast11952.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast11952.this.cacheSyncTask != null) {
                        Podcast11952.this.cacheSyncTask.execute(new Void[0]);
                    }
                    final RecyclerView.Adapter adapter = Podcast11952.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {}
            else if ("com.zalnodor.murottalalquran.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11952.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists produced by Podcast11952_PlaylistManager. LOADED and EXPANDED both take
     * the manager's current playlist, force repeat off and the current shuffle mode, sync it with
     * the service and refresh the list. NOT_LOADED starts an expansion instead, and an ERROR with
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the previous playlist, before it is replaced. The service gets
                // the new playlist only when bound and holding either no playlist or this same
                // one.
                if (Podcast11952.this.audioService == null || Podcast11952.this.audioService.getPlaylist() != null
                        && !Podcast11952.this.audioService.getPlaylist().isSamePlaylist(Podcast11952.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast11952.this.getShuffleMode();
                final Playlist currentPlaylist = Podcast11952_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast11952.this.playlist = currentPlaylist;
                    Podcast11952.this.playlist.repeatMode = repeatMode;
                    Podcast11952.this.playlist.shuffleMode = shuffleMode;
                    Podcast11952.this.syncPlaylistWithService(Podcast11952.this.playlist);
                    Podcast11952.this.refreshAdapter();
                    // A loaded playlist is saved back through the manager; the expanded path does
                    // not save here because the expand request asked the manager to save it.
                    Podcast11952.this.savePlaylistState();
                    if (updateService) {
                        Podcast11952.this.audioService.setPlaylist(Podcast11952.this.playlist);
                        Podcast11952.this.audioService.playerType = 2;
                    }
                    Podcast11952.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so it is built by expanding the resource arrays.
                Podcast11952.this.startPlaylistExpand();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED: a service playing another playlist is not given this
                // one.
                if (Podcast11952.this.audioService == null || Podcast11952.this.audioService.getPlaylist() != null
                        && !Podcast11952.this.audioService.getPlaylist().isSamePlaylist(Podcast11952.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast11952.this.getShuffleMode();
                final Playlist currentPlaylist = Podcast11952_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast11952.this.playlist = currentPlaylist;
                    Podcast11952.this.playlist.repeatMode = repeatMode;
                    Podcast11952.this.playlist.shuffleMode = shuffleMode;
                    Podcast11952.this.syncPlaylistWithService(Podcast11952.this.playlist);
                    Podcast11952.this.refreshAdapter();

                    if (updateService) {
                        Podcast11952.this.audioService.setPlaylist(Podcast11952.this.playlist);
                        Podcast11952.this.audioService.playerType = 2;
                    }
                    Podcast11952.this.supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned no playlist, so the progress indicator
                // cannot stay on.
                Podcast11952.this.stopRefreshProgress();
            } else if ("com.zalnodor.murottalalquran.quranmp3.Podcast11952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant; a missing status is skipped.
                final String status = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast11952.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the screen from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not touch this list.
            if (!Podcast11952.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.zalnodor.murottalalquran.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.STATE");
                intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast11952.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; the position defaults to 0 and the time text
                // is looked up lazily.
                if (Podcast11952.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.zalnodor.murottalalquran.quranmp3.extra.SEEK_POSITION", 0);
                    Podcast11952.this.seekBar.setProgress(position);
                    if (Podcast11952.this.timeCurrentText == null) {
                        Podcast11952.this.timeCurrentText = (TextView) Podcast11952.this.findViewById(R.id.time_current);
                    }
                    if (Podcast11952.this.timeCurrentText != null) {
                        Podcast11952.this.timeCurrentText.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {} else if ("com.zalnodor.murottalalquran.quranmp3.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title, which also stores it in
                // statusText for recreation.
                final String errorMessage = intent.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast11952.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
