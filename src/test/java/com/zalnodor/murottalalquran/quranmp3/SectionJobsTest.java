/*
 * Runs the same user-level jobs against every built podcast section, with
 * ParameterizedRobolectricTestRunner creating one instance per section number. Each test drives
 * the app from the launcher through AppHarness and runs the queued services. Results are read from
 * the section's list and episode screens, the harness's audio and cache services, toasts and
 * started intents. Class, resource and file names are all built from the section number through
 * name, so each section must follow the "PodcastN" naming. After each test the harness shuts down
 * and the static playlist and cache registrations are cleared by reflection, so sections never see
 * each other's state.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a podcast section, each done from the launcher as a new user would: the list, its
 * playback controls and context items, the episode screen, downloads, sharing and error toasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionJobsTest {

    /** The built sections; a section joins these tests by adding its number. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> sections() {
        // Each row is one constructor argument list, and the name pattern prints it without
        // grouping separators, as in "Podcast11948".
        return Arrays.asList(new Object[][] {{11948}, {11949}, {11950}, {11951}, {11952}, {11953}, {11954}, {11955}, {11956}, {11957}, {11958}, {11959}, {11960}, {11961}, {11962}, {11963}, {11964}, {11965}, {11966}, {11967}, {11968}, {11969}, {11970}, {11971}, {11972}, {11973}, {11974}, {12067}, {12068}, {12069}, {12070}, {12071}, {12072}});
    }

    /**
     * Set once per instance from the parameter. name uses it to build every per-section name.
     */
    private final int section;
    private AppHarness harness;
    /**
     * The harness's application, used to read strings, resources and the files directory.
     */
    private Application app;

    public SectionJobsTest(int section) {
        this.section = section;
    }

    @Before
    public void startApp() throws Exception {
        // A fresh harness per test, so no screen or service carries over from the previous one.
        harness = new AppHarness();
        app = harness.app;
    }

    /** Closing the screens and services may still register cache maps, so static state goes after. */
    @After
    public void stopApp() throws Exception {
        harness.shutDown();
        dropStaticState();
    }

    /**
     * Static state would outlive the test: the manager's current playlist (its static setter is
     * setCurrentPlaylist, setLoadedPlaylist or setLastPlaylist) and the cache maps.
     */
    public void dropStaticState() throws Exception {
        // Finds the manager class by its qualified name, AppHarness.PREFIX +
        // "Podcast11948_PlaylistManager" for the first section. Its setters are static, so invoke
        // gets null as the target.
        for (java.lang.reflect.Method setter : Class.forName(name("_PlaylistManager", true)).getDeclaredMethods()) {
            if (setter.getName().matches("set(Current|Loaded|Last)Playlist")) {
                // The (Object) cast makes null the single argument. A bare null would be taken as
                // the whole argument array, and the one-parameter setter would then fail.
                setter.invoke(null, (Object) null);
            }
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        // For section 11948 this is "Podcast11948_cache.dat", the section's own cache alongside
        // the shared one.
        AudioCacheService.registerCache(name("_cache.dat", false), null);
    }

    // --- the list fills, is saved, reloaded and refreshed ---

    @Test
    public void listFillsWithTheFeedsItemsBesideTheBundledTrackAndIsSaved() throws Exception {
        // openList also runs the services, so the feed has already been expanded and saved when
        // the rows are read.
        Activity list = openList();

        // The feed's items come first and the bundled track comes last.
        List<String> expected = new ArrayList<>(feedTitles());
        expected.add(assetTitle());
        assertEquals(expected, rowTitles(list));
        // The saved playlist sits in the files directory, as "Podcast11948_playlist.json" for the
        // first section.
        assertTrue(new File(app.getFilesDir(), name("_playlist.json", false)).isFile());
    }

    @Test
    public void nextStartWithinADayLoadsTheSavedPlaylist() throws Exception {
        Activity first = openList();
        List<String> titles = rowTitles(first);
        // Closing the screen and running the services lets anything queued on close finish before
        // the static state is dropped.
        harness.close(first);
        harness.runServices();
        // Clearing the manager's in-memory playlist forces the second open to read the saved file.
        dropStaticState();
        // Only deliveries caused by the second open are checked below.
        harness.delivered.clear();

        Activity again = openList();

        assertEquals(titles, rowTitles(again));
        assertTrue(harness.wasDelivered(name(".PlaylistManager.action.LOAD", false)));
        assertFalse(harness.wasDelivered(name(".PlaylistManager.action.EXPAND", false)));
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileTheSpinnerShows() {
        Activity list = openList();
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Drops the deliveries from the first load, so the EXPAND checked below must come from the
        // refresh.
        harness.delivered.clear();

        list.onOptionsItemSelected(refresh);
        // The expanded action view is the spinner, and it collapses once the services have run the
        // expansion.
        assertTrue(refresh.isActionViewExpanded());
        harness.runServices();

        assertTrue(harness.wasDelivered(name(".PlaylistManager.action.EXPAND", false)));
        assertFalse(refresh.isActionViewExpanded());
        // One row for each feed item, plus the bundled track.
        assertEquals(feedTitles().size() + 1, rows(list).getAdapter().getItemCount());
    }

    // --- playback ---

    @Test
    public void playButtonPlaysTheListThroughTheService() {
        Activity list = openList();

        // The list's play button starts at the first row, and that row's state cell follows the
        // service.
        list.findViewById(R.id.play).performClick();
        harness.runServices();

        assertTrue(harness.audioService.isPlaying());
        assertEquals(0, harness.audioService.currentIndex);
        assertEquals(app.getString(R.string.playback_state_playing), rowText(list, 0, R.id.podcast_row_state));
    }

    @Test
    public void contextPlayPlaysTheBundledTrackAndStreamStreamsAFeedItem() {
        Activity list = openList();
        int asset = assetRow(list);

        // Play on the bundled track plays from a local file, while Stream on row 1, a feed item,
        // streams that item's URI.
        AppHarness.chooseContextItem(list, row(list, asset), app.getString(R.string.audio_context_menu_play));
        harness.runServices();
        assertTrue(harness.audioService.isPlayingLocalFile());
        assertEquals(asset, harness.audioService.currentIndex);
        assertEquals(app.getString(R.string.playback_state_playing), rowText(list, asset, R.id.podcast_row_state));

        AppHarness.chooseContextItem(list, row(list, 1), app.getString(R.string.audio_context_menu_stream));
        harness.runServices();
        assertTrue(harness.audioService.isStreaming());
        assertEquals(track(list, 1).uri, harness.audioService.getCurrentItem().uri);
        assertEquals(app.getString(R.string.playback_state_playing), rowText(list, 1, R.id.podcast_row_state));
    }

    @Test
    public void episodePlayPlaysItsTrackAndShowsItPlaying() {
        Activity list = openList();
        Activity episode = openEpisode(list, assetRow(list));

        episode.findViewById(R.id.play).performClick();
        harness.runServices();

        assertTrue(harness.audioService.isPlaying());
        assertEquals(assetRow(list), harness.audioService.currentIndex);
        assertEquals(app.getString(R.string.status_playing), text(episode, R.id.status_text));
        // While the track plays, the pause button is the one shown.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseStopPreviousAndNextActOnTheService() {
        Activity list = openList();
        // Playback must already be running for pause, next and previous to have anything to act
        // on.
        list.findViewById(R.id.play).performClick();
        harness.runServices();

        list.findViewById(R.id.pause).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isPaused());
        assertEquals(app.getString(R.string.playback_state_paused), rowText(list, 0, R.id.podcast_row_state));

        // Next from a paused track moves to row 1 and starts playing it.
        list.findViewById(R.id.next).performClick();
        harness.runServices();
        assertEquals(1, harness.audioService.currentIndex);
        assertTrue(harness.audioService.isPlaying());

        list.findViewById(R.id.prev).performClick();
        harness.runServices();
        assertEquals(0, harness.audioService.currentIndex);

        list.findViewById(R.id.stop).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isStopped());
        // Once playback is stopped, no row shows a playback state.
        assertEquals("", rowText(list, 0, R.id.podcast_row_state));
    }

    @Test
    public void rewindResetsTheSavedPosition() {
        Activity list = openList();
        String uri = track(list, 1).uri;
        // A saved position of 3000 ms (3 s) is shown as "0:03". The rows must be rebound to pick
        // it up.
        harness.cacheService.setCacheSize(uri, 3000);
        rows(list).getAdapter().notifyDataSetChanged();
        harness.idle();
        assertEquals(app.getString(R.string.podcast_row_position, "0:03"), rowText(list, 1, R.id.podcast_row_position));

        AppHarness.chooseContextItem(list, row(list, 1), app.getString(R.string.audio_context_menu_rewind));
        harness.idle();

        // Rewind sets the saved position to 0, and a zero position shows no text.
        assertEquals(0, harness.cacheService.getCacheIndex(uri));
        assertEquals("", rowText(list, 1, R.id.podcast_row_position));
    }

    @Test
    public void repeatItemsSetTheServicesRepeatMode() {
        Activity list = openList();
        list.findViewById(R.id.play).performClick();
        harness.runServices();

        // Single-track repeat is chosen while row 0 plays.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // The track ends, and plays again instead of moving on.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(0, harness.audioService.currentIndex);
        assertTrue(harness.audioService.isPlaying());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, harness.audioService.getPlaylist().repeatMode);

        // The repeat indicator steps on from the mode in force each time it is tapped.
        for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            // Starting from OFF, which was set just above, three taps step through ONE_TRACK,
            // ALL_TRACKS and back to OFF.
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(next, harness.audioService.getPlaylist().repeatMode);
        }
    }

    @Test
    public void goToCurrentTrackOpensThePlayingTracksEpisode() {
        Activity list = openList();
        // Streaming row 1 makes it the current track, so the menu item has an episode to open.
        AppHarness.chooseContextItem(list, row(list, 1), app.getString(R.string.audio_context_menu_stream));
        harness.runServices();

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // openStarted takes the activity that the list has just started.
        Activity episode = harness.openStarted(list);

        assertEquals(name("_Episode", true), episode.getClass().getName());
        assertEquals(track(list, 1).title, text(episode, R.id.title_text));
    }

    // --- the episode screen ---

    @Test
    public void episodeShowsItsTrackAndItsSeekBarMovesThePosition() {
        Activity list = openList();
        int count = rows(list).getAdapter().getItemCount();
        AudioItem track = track(list, 0);
        Activity episode = openEpisode(list, 0);

        assertEquals(track.title, text(episode, R.id.title_text));
        // x_of_y gets a 1-based position, so row 0 reads as track 1 of count.
        assertEquals(app.getString(R.string.x_of_y, 1, count), text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals(track.description, text(episode, R.id.description_text));
        // Before any playback or download, the status reads status_none.
        assertEquals(app.getString(R.string.status_none), text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        harness.runServices();
        assertEquals(app.getString(R.string.status_playing), text(episode, R.id.status_text));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 2000 ms would, with fromUser set to true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.idle();
        assertEquals(2000, harness.audioService.getPosition());
        // 2000 ms is shown as "0:02".
        assertEquals("0:02", text(episode, R.id.time_current));
    }

    // --- downloads ---

    @Test
    public void downloadShowsItsProgressNotificationThenTheFileIsCached() {
        Activity list = openList();
        String uri = track(list, 0).uri;
        // The watcher must be registered before the download starts, or early progress steps would
        // be missed.
        List<Notification> shown = watchDownloadNotification();

        AppHarness.chooseContextItem(list, row(list, 0), app.getString(R.string.audio_context_menu_download));
        harness.runServices();

        Notification progress = shown.get(shown.size() - 1);
        // The last progress value equals the saved file's length, so progress counts downloaded
        // bytes.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        File file = new File(harness.cacheService.getFilePath(uri));
        assertEquals(progress.extras.getInt(Notification.EXTRA_PROGRESS), (int) file.length());
        assertEquals(app.getString(R.string.status_downloaded), rowText(list, 0, R.id.podcast_row_status));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceSaved() {
        Activity list = openList();
        String uri = track(list, 1).uri;

        AppHarness.chooseContextItem(list, row(list, 1), app.getString(R.string.audio_context_menu_download_and_play));
        harness.runServices();

        assertTrue(new File(harness.cacheService.getFilePath(uri)).isFile());
        assertTrue(harness.audioService.isPlayingLocalFile());
        assertEquals(uri, harness.audioService.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownload() {
        Activity list = openList();
        String uri = track(list, 0).uri;
        Activity episode = openEpisode(list, 0);

        // Both menu clicks run before the services do, so the cancel is already waiting when the
        // download runs.
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        harness.runServices();

        assertEquals(app.getString(R.string.status_cancelled), text(episode, R.id.status_text));
        // Cancelling leaves neither a cache entry nor a partial file.
        assertFalse(harness.cacheService.isFileCached(uri));
        assertFalse(new File(harness.cacheService.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndSaysSo() {
        Activity list = openList();
        String uri = track(list, 0).uri;
        AppHarness.chooseContextItem(list, row(list, 0), app.getString(R.string.audio_context_menu_download));
        harness.runServices();
        File file = new File(harness.cacheService.getFilePath(uri));
        assertTrue(file.isFile());

        AppHarness.chooseContextItem(list, row(list, 0), app.getString(R.string.audio_context_menu_delete));
        harness.runServices();

        assertFalse(file.exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // The episode screen's options menu offers Delete once its file is downloaded.
        Activity episode = openEpisode(list, 0);
        Toolbar toolbar = episode.findViewById(R.id.toolbar);
        // Delete stays hidden until the episode's file has been downloaded, and appears once the
        // download below has run.
        assertFalse(toolbar.getMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.download);
        harness.runServices();
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void episodeLongPressDownloadsThenPlaysTheFileThenDeletesIt() {
        Activity list = openList();
        String uri = track(list, 0).uri;
        Activity episode = openEpisode(list, 0);
        View play = episode.findViewById(R.id.play);

        // A long press on the episode's play button offers the same context items as a list row.
        AppHarness.chooseContextItem(episode, play, app.getString(R.string.audio_context_menu_download));
        harness.runServices();
        AppHarness.chooseContextItem(episode, play, app.getString(R.string.audio_context_menu_play));
        harness.runServices();
        assertTrue(harness.audioService.isPlayingLocalFile());
        assertEquals(uri, harness.audioService.getCurrentItem().uri);

        AppHarness.chooseContextItem(episode, play, app.getString(R.string.audio_context_menu_delete));
        harness.runServices();
        assertFalse(new File(harness.cacheService.getFilePath(uri)).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    // --- share, play mode, errors ---

    @Test
    public void shareSendsTheListeningToText() {
        Activity list = openList();
        AudioItem track = track(list, 0);

        AppHarness.chooseContextItem(list, row(list, 0), app.getString(R.string.audio_context_menu_share));

        // Share starts the ACTION_SEND intent itself, so it can be read straight from the list's
        // started activities.
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text opens with the listening_to sentence for the title and ends with a space
        // followed by the track's URI.
        assertTrue(text, text.startsWith(app.getString(R.string.listening_to, track.title)));
        assertTrue(text, text.endsWith(" " + track.uri));
    }

    @Test
    public void episodePlayFollowsThePlayModePreference() {
        // In DOWNLOAD mode, Play saves the file first and does not stream.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity list = openList();
        String uri = track(list, 0).uri;
        Activity episode = openEpisode(list, 0);

        episode.findViewById(R.id.play).performClick();
        harness.runServices();
        assertTrue(new File(harness.cacheService.getFilePath(uri)).isFile());
        assertFalse(harness.audioService.isStreaming());

        // After switching back to STREAM, a newly opened episode streams its URI.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        Activity streamed = openEpisode(list, 1);
        streamed.findViewById(R.id.play).performClick();
        harness.runServices();
        assertTrue(harness.audioService.isStreaming());
        assertEquals(track(list, 1).uri, harness.audioService.getCurrentItem().uri);
    }

    @Test
    public void errorToastsWhenThereIsNoPlaylistOrNoCurrentTrack() {
        // The list is opened without running the services, so no playlist has been loaded yet.
        Activity list = harness.openFromLauncher(title());

        list.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        // Now the playlist loads, but nothing has played, so there is no current track.
        harness.runServices();
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // No episode screen is started when there is no current track.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    // --- helpers ---

    /** "PodcastN" + suffix, with the package in front when asked. */
    private String name(String suffix, boolean qualified) {
        // For section 11948, name("_cache.dat", false) gives "Podcast11948_cache.dat", and
        // qualified adds AppHarness.PREFIX in front.
        return (qualified ? AppHarness.PREFIX : "") + "Podcast" + section + suffix;
    }

    private String title() {
        // getIdentifier returns 0 for a missing name and getString(0) then throws, so every
        // section needs its own title string.
        return app.getString(app.getResources().getIdentifier(name("_activity_title", false), "string", app.getPackageName()));
    }

    /**
     * The same lookup for string arrays, such as "Podcast11948_track_titles".
     */
    private String[] array(String suffix) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name(suffix, false), "array", app.getPackageName()));
    }

    /** The section's list screen, opened from the launcher, with its playlist loaded. */
    private Activity openList() {
        Activity list = harness.openFromLauncher(title());
        harness.runServices();
        return list;
    }

    /**
     * Clicking a row starts the episode screen, and openStarted returns that screen. The services
     * then run so it can show its track.
     */
    private Activity openEpisode(Activity list, int position) {
        row(list, position).performClick();
        Activity episode = harness.openStarted(list);
        harness.runServices();
        return episode;
    }

    /** The item titles of the section's feed on the stub podcast host. */
    private List<String> feedTitles() {
        try {
            // The path is relative, so it resolves against the directory the tests run in.
            String feed = new String(Files.readAllBytes(Paths.get("stubs", "podcast-host", name("", false), "feed.xml")), StandardCharsets.UTF_8);
            List<String> titles = new ArrayList<>();
            // Only titles that directly follow an item tag match, so the channel's own title is
            // left out.
            Matcher item = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(feed);
            while (item.find()) {
                titles.add(item.group(1));
            }
            return titles;
        } catch (IOException e) {
            // A missing feed file fails the test here, so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }

    private String assetTitle() {
        // Takes the title at the position of "asset" in the section's type array. If there is no
        // "asset" entry, indexOf gives -1 and the lookup throws.
        return array("_track_titles")[Arrays.asList(array("_track_types")).indexOf("asset")];
    }

    private static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.recycler);
    }

    /** The row, scrolled into view. */
    private View row(Activity list, int position) {
        // Scrolling and idling lay the row out, because holders exist only for rows on screen.
        rows(list).scrollToPosition(position);
        harness.idle();
        RecyclerView.ViewHolder holder = rows(list).findViewHolderForAdapterPosition(position);
        // A row that is still missing fails with its position in the message.
        assertNotNull("row " + position + " is not shown", holder);
        return holder.itemView;
    }

    private String rowText(Activity list, int position, int viewId) {
        return ((TextView) row(list, position).findViewById(viewId)).getText().toString();
    }

    private List<String> rowTitles(Activity list) {
        List<String> titles = new ArrayList<>();
        // Each row is scrolled into view in turn, so lists longer than the screen are read in
        // full.
        for (int i = 0; i < rows(list).getAdapter().getItemCount(); i++) {
            titles.add(rowText(list, i, R.id.podcast_row_title));
        }
        return titles;
    }

    private static AudioItem track(Activity list, int position) {
        return ((PlaylistAdapter) rows(list).getAdapter()).getItem(position);
    }

    private static int assetRow(Activity list) {
        // Returns the first row that holds a bundled track.
        for (int i = 0; i < rows(list).getAdapter().getItemCount(); i++) {
            if (track(list, i).isAsset()) {
                return i;
            }
        }
        throw new AssertionError("no bundled track in the list");
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** What the download notification shows after each progress step. */
    private List<Notification> watchDownloadNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(AppHarness.PREFIX + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Snapshots the notification posted under audio_download_notification at each
                // PROGRESS broadcast, so the list's last entry shows the final step.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        return shown;
    }
}
