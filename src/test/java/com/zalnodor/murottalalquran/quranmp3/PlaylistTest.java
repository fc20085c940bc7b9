package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.zalnodor.murottalalquran.quranmp3.stubs.PodcastHost;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        new Playlist.PlaylistLoader(saved).writeFile(context, "Test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "Test_playlist.json");
        Playlist loaded = loader.createPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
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
        context.openFileOutput("Bad_playlist.json", Context.MODE_PRIVATE).write("<html>".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "Bad_playlist.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void feedEntryIsReplacedByTheFeedItems() throws Exception {
        PodcastHost.start();
        Playlist playlist = expander("feed", FEED, "asset", "track.wav").build();

        assertEquals(4, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("11948 Surah 1 Al-Fatihah", first.title);
        assertEquals("http://localhost:8780/audio/tone200.wav", first.uri);
        assertEquals(1, first.duration);
        assertEquals("Murottal feed 11948", first.album);
        assertTrue(first.isRemote() && !first.isLiveStream());
        assertEquals(1704268800000L, DateParser.parse(first.date).getTime());
        assertTrue(playlist.getItem(3).isAsset());
    }

    @Test
    public void unreadableFeedOrCancelGivesNoPlaylist() throws Exception {
        PodcastHost.start();
        assertNull(expander("feed", "http://localhost:" + PodcastHost.PORT + "/Podcast1/feed.xml").build());

        Playlist.PlaylistExpander cancelled = expander("feed", FEED);
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }
}
