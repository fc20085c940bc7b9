/*
 * Exercises Playlist and its helpers without the full app. PlaylistExpander builds playlists and
 * replaces a feed entry with the items PodcastHost serves. PlaylistLoader writes and reads a saved
 * playlist file, and the cursor, DateParser and TimeFormatter are checked on small inputs. The
 * last test drives the Podcast11948_PlaylistManager intent service directly, expanding, saving and
 * reloading a playlist while it records the local broadcasts the service sends. Its steps depend
 * on each other, because the later loads read the file that the expand step saved.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.zalnodor.murottalalquran.quranmp3.stubs.PodcastHost;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FEED = "http://localhost:" + PodcastHost.PORT + "/Podcast11948/feed.xml";

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist.PlaylistExpander expander(String... typesAndFiles) {
        int n = typesAndFiles.length / 2;
        String[] types = new String[n], files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndFiles[2 * i];
            files[i] = typesAndFiles[2 * i + 1];
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander("Podcast11948/podcast_playlist_0", "Section")
                .addTracks(files, titles, titles, types);
    }

    @Test
    public void savedPlaylistIsReadBackWithItsSaveTime() throws Exception {
        Playlist saved = expander("asset", "track.wav", "live", "http://localhost/stream").build();
        saved.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        // Writing records the save time, which the loader exposes as timestamp, so the check below
        // places it between before and the moment after reading.
        new Playlist.PlaylistLoader(saved).writeFile(context, "Test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "Test_playlist.json");
        Playlist loaded = loader.createPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The current index also survives the round trip: getCurrentItem below returns item 1, the
        // live stream.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("Podcast11948/podcast_playlist_0", loaded.folder);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getCurrentItem().isLiveStream());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsNotFound() throws Exception {
        new Playlist.PlaylistLoader().readFile(context, "Absent_playlist.json");
    }

    @Test
    public void fileThatIsNotAPlaylistFailsTheLoader() throws Exception {
        // A file that exists but holds no playlist does not make readFile throw; the failure shows
        // only through isFailed.
        context.openFileOutput("Bad_playlist.json", Context.MODE_PRIVATE).write("<html>".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "Bad_playlist.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void feedEntryIsReplacedByTheFeedItems() throws Exception {
        PodcastHost.start();
        Playlist playlist = expander("feed", FEED, "asset", "track.wav").build();

        // The single feed entry becomes the feed's three items, with the bundled track after them,
        // giving 4 items and putting the asset at index 3.
        assertEquals(4, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("11948 Surah 1 Al-Fatihah", first.title);
        assertEquals("http://localhost:8780/audio/tone200.wav", first.uri);
        // Duration counts whole seconds, the same unit that PlaylistAdapterTest shows as 125 →
        // "2:05".
        assertEquals(1, first.duration);
        assertEquals("Murottal feed 11948", first.album);
        assertTrue(first.isRemote() && !first.isLiveStream());
        // The item keeps its date as text, and DateParser turns that text back into an instant.
        assertEquals(1704268800000L, DateParser.parse(first.date).getTime());
        assertTrue(playlist.getItem(3).isAsset());
    }

    @Test
    public void unreadableFeedOrCancelGivesNoPlaylist() throws Exception {
        PodcastHost.start();
        // PodcastHost answers 404 for a section it does not serve. A feed that cannot be read
        // makes build return null rather than a playlist without that entry.
        assertNull(expander("feed", "http://localhost:" + PodcastHost.PORT + "/Podcast1/feed.xml").build());

        Playlist.PlaylistExpander cancelled = expander("feed", FEED);
        // Cancelling before build also gives null, and the expander remembers the cancel.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void cursorWrapsOnlyWhenRepeatingAllTracks() {
        Playlist playlist = expander("asset", "a.wav", "asset", "b.wav").build();
        playlist.setCurrentIndex(1);
        // In the default repeat mode, moving past the last track leaves no current track, shown as
        // index -1.
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // In ALL_TRACKS mode, next wraps from 1 to 0 and previous wraps from 0 back to 1.
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void datesAndTimesAsShown() {
        assertNull(DateParser.parse("sometime"));
        // Date.getYear counts from 1900, so 2024 is read back as 124; a bare year still parses.
        assertEquals(2024 - 1900, DateParser.parse("2024").getYear());
        // 4 Dec 2025 was a Thursday: the wrong day name is skipped.
        assertEquals(1764842400000L, DateParser.parse("Fri, 04 Dec 2025 10:00:00 +0000").getTime());
        // A negative time is shown as zero, without a minus sign; 65 s below is 1 minute 5
        // seconds.
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        assertEquals("1:05", TimeFormatter.formatDuration(65));
    }

    /** Runs one manager request and returns the broadcasts it sent, as "ACTION STATUS". */
    private List<String> manager(String action, String extra, Object value) {
        final List<String> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction();
                // Keeps only the text after the last dot. A PLAYLIST_SAVED broadcast with no
                // STATUS extra is therefore recorded as "PLAYLIST_SAVED null".
                sent.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getStringExtra(Podcast11948_PlaylistManager.Extra.STATUS));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Podcast11948_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // A filter matches only when it lists every category the intent carries, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(Podcast11948_PlaylistManager.getActionPrefix() + "action." + action)
                .putExtra(Podcast11948_PlaylistManager.Extra.FILENAME, "Podcast11948_playlist.json");
        // Only Long and Boolean values are used. Any other non-null value would fail the Boolean
        // cast, and a null value adds no extra.
        if (value instanceof Long) {
            intent.putExtra(extra, (Long) value);
        } else if (value != null) {
            intent.putExtra(extra, (Boolean) value);
        }
        // The section's resource arrays give the service the files, titles, descriptions and types
        // it expands.
        intent.putExtra(Podcast11948_PlaylistManager.Extra.FILES_RES_ID, R.array.Podcast11948_track_files)
                .putExtra(Podcast11948_PlaylistManager.Extra.TITLES_RES_ID, R.array.Podcast11948_track_titles)
                .putExtra(Podcast11948_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, R.array.Podcast11948_track_descriptions)
                .putExtra(Podcast11948_PlaylistManager.Extra.TRACK_TYPES_RES_ID, R.array.Podcast11948_track_types);
        // handleIntent runs the service's work on the test thread, so the work has finished when
        // this returns.
        Robolectric.buildIntentService(Podcast11948_PlaylistManager.class, intent).create().handleIntent();
        // The local broadcasts are delivered through the main looper, so the looper must be idled
        // before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps later calls from adding entries to this call's list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return sent;
    }

    @Test
    public void managerExpandsSavesAndLoadsTheSectionPlaylist() throws Exception {
        PodcastHost.start();
        // Before anything has been saved, LOAD finds no file and reports NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", manager("LOAD", null, null).toString());

        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.playlistId = "Podcast11948/podcast_playlist_0";
        // EXPAND works on the manager's current playlist, so a template that holds only the
        // playlist id is installed first.
        Podcast11948_PlaylistManager.setCurrentPlaylist(template.build());
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]",
                manager("EXPAND", Podcast11948_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, true).toString());
        Playlist expanded = Podcast11948_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(PlaylistStatus.SAVED, Podcast11948_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // A maximum age of 0 loads the saved file, while a limit of 1 ms, checked after the 5 ms
        // pause below, reports STALE.
        assertEquals("[PLAYLIST_LOADED null]", manager("LOAD", Podcast11948_PlaylistManager.Extra.MAX_AGE_MILLISECS, 0L).toString());
        assertTrue(Podcast11948_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
        // Makes sure the saved file is older than the 1 ms limit.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", manager("LOAD", Podcast11948_PlaylistManager.Extra.MAX_AGE_MILLISECS, 1L).toString());
    }
}
