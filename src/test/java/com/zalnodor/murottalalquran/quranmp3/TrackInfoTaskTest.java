/*
 * Tests the two TrackInfoTask kinds. StreamInfoTask fetches a status page from a throwaway local
 * HTTP server and parses it into ShoutcastInfo. MetadataTask reads tags through Robolectric's
 * shadow retriever. Each run waits on execute(...).get() and then idles the main looper, so the
 * listener calls queued there have run before the assertions.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Listens like the list screens: only for stream info. */
    private static TrackInfoTask.Listener streamListener(final List<ShoutcastInfo> results) {
        return new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(ShoutcastInfo info) {
                results.add(info);
            }
        };
    }

    @Test
    public void streamInfoComesFromTheServersStatusPageAndIsNullWithoutIt() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back from the server address to
        // build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Going by the assertions below, the fields map as currentListeners 3, status 1,
            // peakListeners 7, maxListeners 100, uniqueListeners 2 and bitrate 128. The remainder
            // is the title: its comma is kept and &amp; is unescaped to &.
            byte[] body = "<html><body>3,1,7,100,2,128,Al-Fatihah, verse 1 &amp; 2</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This is the only context served, so the task must derive the /7.html path from this
        // stream URL for any info to arrive.
        String stream = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
        List<ShoutcastInfo> results = new ArrayList<>();
        try {
            new StreamInfoTask(streamListener(results)).execute(stream).get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopping the server in finally frees the port even if the task or the looper throws.
            server.stop(0);
        }
        ShoutcastInfo info = results.get(0);
        assertEquals(Arrays.asList(1, 3, 2, 7, 100, 128),
                Arrays.asList(info.status, info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
        assertEquals("Al-Fatihah, verse 1 & 2", info.getSongTitle());

        // The server is stopped now, so the fetch fails and the listener receives null instead of
        // an exception.
        new StreamInfoTask(streamListener(results)).execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    @Test
    public void id3TagsGoToTheFourStringFormAndUnreadableFilesGiveEmptyInfo() throws Exception {
        // Nothing listens here: the shadow retriever answers from the metadata registered for this
        // exact URI.
        String uri = "http://localhost:8780/audio/a.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatihah");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        final List<String> tags = new ArrayList<>();
        new MetadataTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                tags.addAll(Arrays.asList(title, album, artist, year));
            }
        }).execute(uri).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The artist was never registered and comes back as an empty string, not null.
        assertEquals(Arrays.asList("Al-Fatihah", "Juz 1", "", "2024"), tags);

        String broken = "http://localhost:8780/audio/broken.wav";
        // Makes setDataSource throw for this source. The task then reports the shared
        // ShoutcastInfo.empty() instance, which assertSame checks by identity.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("not audio"));
        List<ShoutcastInfo> results = new ArrayList<>();
        new MetadataTask(streamListener(results)).execute(broken).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ShoutcastInfo.empty(), results.get(0));
    }
}
